/*
 * Stands in for Gradle's own GradleDaemon (module gradle-daemon-main), which the installation
 * assembled from dev.gradleplugins:gradle-api lacks. Written from what the runtime classes need:
 * DefaultDaemonStarter runs this class with the module's jar as the only classpath entry.
 */
package org.gradle.launcher.daemon.bootstrap;

import org.gradle.launcher.bootstrap.ProcessBootstrap;

/** The daemon process's main class: loads the daemon server module and runs {@link DaemonMain}. */
public class GradleDaemon {
    public static void main(String[] args) {
        ProcessBootstrap.run(GradleDaemon.class.getName(), "gradle-daemon-server",
            "org.gradle.launcher.daemon.bootstrap.DaemonMain", args);
    }
}
