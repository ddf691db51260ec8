package com.talmefen.engine.jdtls;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

/**
 * JDK container and compiler options for the imported projects, derived from
 * the Java settings of the build: the declared Java home, release, source and
 * target levels, and the parameters and preview flags.
 */
final class Jdks {

	/**
	 * VM install type ids looked up by findOrAdd, the standard type first and the macOS type only
	 * when that one is missing or rejects the location.
	 */
	private static final String STANDARD_VM_TYPE = "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType";
	private static final String MAC_VM_TYPE = "org.eclipse.jdt.internal.launching.macosx.MacOSXType";
	/** Files the builder does not copy into the output folder as resources. */
	private static final String RESOURCE_COPY_FILTER = "*.launch,*.scala,*.kt,*.groovy,*.gradle,*.kts";

	private Jdks() {
	}

	/**
	 * The JRE container entry for the settings: the VM at the declared Java
	 * home where there is one, otherwise the execution environment of the
	 * declared level, otherwise the default JRE container.
	 */
	static IClasspathEntry containerEntry(ImportPlan.JavaSettings java) {
		// A declared home that is not a usable JDK yields null here, so the entry falls back to
		// the execution environment and then the default container rather than failing.
		IVMInstall vm = java.javaHome == null ? null : findOrAdd(new File(java.javaHome));
		if (vm != null) {
			return JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vm));
		}
		// With no declared release or source, level is null and environment returns null, so the
		// default JRE container is used.
		IExecutionEnvironment environment = environment(level(java));
		if (environment != null) {
			return JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(environment));
		}
		return JavaRuntime.getDefaultJREContainerEntry();
	}

	/**
	 * Writes the compiler options for the settings into the project, only
	 * when they differ from what it already has.
	 */
	static void applyCompilerOptions(IJavaProject project, ImportPlan.JavaSettings java) {
		// Works on a copy, so the comparison below can tell whether anything changed; false means
		// only the project-specific options, not the inherited workspace ones.
		Map<String, String> current = project.getOptions(false);
		Map<String, String> options = new HashMap<>(current);
		String level = level(java);
		if (level == null) {
			// No declared level: use the version of the VM at the declared Java home.
			level = vmLevel(java);
		}
		if (level != null) {
			// Sets compliance, source and target together; the explicit target below must come
			// after it or it would be overwritten.
			JavaCore.setComplianceOptions(level, options);
			// With a release, target follows the release level, so a separately declared target is
			// applied only without one.
			if (java.target != null && java.release == null) {
				options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, normalizeLevel(java.target));
			}
			options.put(JavaCore.COMPILER_RELEASE, java.release != null ? JavaCore.ENABLED : JavaCore.DISABLED);
		}
		options.put(JavaCore.COMPILER_CODEGEN_METHOD_PARAMETERS_ATTR,
				java.parameters ? JavaCore.GENERATE : JavaCore.DO_NOT_GENERATE);
		options.put(JavaCore.COMPILER_PB_ENABLE_PREVIEW_FEATURES,
				java.preview ? JavaCore.ENABLED : JavaCore.DISABLED);
		if (java.preview) {
			// Preview features on: warnings about using them are silenced.
			options.put(JavaCore.COMPILER_PB_REPORT_PREVIEW_FEATURES, JavaCore.IGNORE);
		}
		options.put(JavaCore.CORE_JAVA_BUILD_RESOURCE_COPY_FILTER, RESOURCE_COPY_FILTER);
		// Writing unchanged options would still store the project settings, so identical maps are
		// skipped.
		if (!options.equals(current)) {
			project.setOptions(options);
		}
	}

	/** Level of the VM installed where one is matched to the declaration. */
	private static String vmLevel(ImportPlan.JavaSettings java) {
		IVMInstall vm = java.javaHome == null ? null : findOrAdd(new File(java.javaHome));
		// Only AbstractVMInstall exposes a Java version; other install kinds give no level. The
		// round trip through the JDK level turns a full version into a compiler level, such as
		// "17.0.2" into "17".
		if (vm instanceof AbstractVMInstall install && install.getJavaVersion() != null) {
			return CompilerOptions.versionFromJdkLevel(CompilerOptions.versionToJdkLevel(install.getJavaVersion()));
		}
		return null;
	}

	/** The declared release where there is one, otherwise the source, normalized. */
	private static String level(ImportPlan.JavaSettings java) {
		String level = java.release != null ? java.release : java.source;
		return level == null ? null : normalizeLevel(level);
	}

	/**
	 * The execution environment a level belongs to: J2SE names for levels up
	 * to 1.5, JavaSE names for the rest.
	 */
	private static IExecutionEnvironment environment(String level) {
		if (level == null) {
			return null;
		}
		// For example "1.4" gives "J2SE-1.4", while "1.6" gives "JavaSE-1.6" and "17" gives
		// "JavaSE-17".
		String name = level.matches("1\\.[1-5]") ? "J2SE-" + level : "JavaSE-" + level;
		return JavaRuntime.getExecutionEnvironmentsManager().getEnvironment(name);
	}

	/**
	 * Returns the install at the given home, registering it under the
	 * standard or the macOS VM type if no install has that location yet. Null
	 * when the location is not a valid JDK.
	 */
	private static synchronized IVMInstall findOrAdd(File javaHome) {
		File home = canonical(javaHome);
		// Cheap check before asking the install types to validate the location.
		if (!new File(home, "bin").isDirectory()) {
			return null;
		}
		// Names of every existing install across all types, gathered while scanning so the new
		// name can be made distinct.
		Set<String> names = new HashSet<>();
		for (IVMInstallType type : JavaRuntime.getVMInstallTypes()) {
			for (IVMInstall vm : type.getVMInstalls()) {
				names.add(vm.getName());
				// Both sides canonical, so symlinked or relative paths to the same JDK match.
				if (vm.getInstallLocation() != null && canonical(vm.getInstallLocation()).equals(home)) {
					return vm;
				}
			}
		}
		IVMInstallType type = JavaRuntime.getVMInstallType(STANDARD_VM_TYPE);
		if (type == null || !type.validateInstallLocation(home).isOK()) {
			type = JavaRuntime.getVMInstallType(MAC_VM_TYPE);
		}
		if (type == null || !type.validateInstallLocation(home).isOK()) {
			return null;
		}
		// The id comes from the path's hash, so a second home with the same hash gets the counter
		// below, e.g. "snout-1a2b" then "snout-1a2b-2".
		String id = "snout-" + Integer.toHexString(home.getPath().hashCode());
		// An id already taken is continued with a counter
		int suffix = 2;
		while (type.findVMInstall(id) != null) {
			id = "snout-" + Integer.toHexString(home.getPath().hashCode()) + "-" + suffix++;
		}
		// macOS homes end in Contents/Home, so name the install after the bundle
		String base = home.getName().equals("Home") && home.getParentFile() != null
				&& home.getParentFile().getParentFile() != null ? home.getParentFile().getParentFile().getName()
						: home.getName();
		String name = base;
		int nameSuffix = 2;
		while (names.contains(name)) {
			name = base + " (" + nameSuffix++ + ")";
		}
		// convertToRealVM registers the install with the type; saveVMConfiguration then persists
		// it, and a failed save is only logged while the install stays usable for this session.
		VMStandin standin = new VMStandin(type, id);
		standin.setName(name);
		standin.setInstallLocation(home);
		IVMInstall vm = standin.convertToRealVM();
		try {
			JavaRuntime.saveVMConfiguration();
		} catch (CoreException e) {
			JavaLanguageServerPlugin.logException("TalmeFen: could not save the VM configuration", e);
		}
		JavaLanguageServerPlugin.logInfo("TalmeFen: added JDK " + name + " at " + home);
		return vm;
	}

	/**
	 * Falls back to the absolute path when the canonical one cannot be resolved, e.g. for a
	 * missing file.
	 */
	private static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/** "17", "1.8", "VERSION_21", "VERSION_1_8" all accepted; underscores become dots, 5 to 8 get a "1." prefix. */
	static String normalizeLevel(String level) {
		// "VERSION_1_8" becomes "1.8", "VERSION_21" becomes "21" and "8" becomes "1.8"; "9" and up
		// stay as they are.
		String s = level.trim().replace("VERSION_", "").replace('_', '.');
		if (s.matches("[5-8]")) {
			s = "1." + s;
		}
		return s;
	}
}
