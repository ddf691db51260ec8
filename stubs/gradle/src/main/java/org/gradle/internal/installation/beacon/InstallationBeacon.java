/*
 * Stands in for Gradle's own InstallationBeacon (module gradle-installation-beacon), which the
 * installation assembled from dev.gradleplugins:gradle-api lacks. Written from what the runtime
 * classes need: CurrentGradleInstallationLocator loads this class by name and takes the folder of
 * the jar holding it for the installation, and gradleApi() puts that jar on build script
 * classpaths (buildSrc).
 */
package org.gradle.internal.installation.beacon;

/** Marks the installation's lib/ folder. */
public class InstallationBeacon {
}
