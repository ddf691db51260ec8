package com.talmefen.engine.jdtls;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ls.core.internal.AbstractProjectImporter;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

/**
 * Materializes a Gradle workspace in this Eclipse instance from the
 * {@link ImportPlan} named by the model property.
 */
public final class SnoutProjectImporter extends AbstractProjectImporter {

	/** System property carrying the path of the build model. */
	public static final String MODEL_PROPERTY = "snout.model";

	/**
	 * Cached across applies calls until reset, so the model file is read once per import.
	 */
	private ImportPlan plan;

	static {
		// Registered once, when the importer class is first initialized.
		SaveOnExit.register();
	}

	@Override
	public boolean applies(IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		// Without a root folder there is nothing to compare with the plan's root.
		if (rootFolder == null) {
			return false;
		}
		if (plan == null) {
			plan = readPlan();
		}
		// Applies only when the root folder and the plan's root contain one another
		if (plan == null || !related(rootFolder, plan.rootDir)) {
			return false;
		}
		// Computed once; reset clears it along with the plan.
		if (directories == null) {
			// The root folder, the build root and every project directory.
			List<Path> dirs = new ArrayList<>();
			dirs.add(rootFolder.toPath());
			dirs.add(plan.rootDir.toPath());
			for (File dir : plan.projectDirs) {
				dirs.add(dir.toPath());
			}
			directories = dirs;
		}
		return true;
	}

	@Override
	public boolean applies(Collection<IPath> projectConfigurations, IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		return applies(monitor);
	}

	@Override
	public void importToWorkspace(IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		if (!applies(monitor)) {
			return;
		}
		long start = System.currentTimeMillis();
		// A failed sync leaves the workspace as it is, so the projects imported before stay.
		if (plan.syncError != null) {
			JavaLanguageServerPlugin.logError("TalmeFen: the Gradle sync failed, no projects imported: "
					+ plan.syncError);
			return;
		}
		WorkspaceLayout.apply(plan, monitor);
		JavaLanguageServerPlugin.logInfo("TalmeFen: imported " + plan.projects.size() + " project(s) from "
				+ plan.rootDir + " in " + (System.currentTimeMillis() - start) + " ms");
	}

	@Override
	public void reset() {
		plan = null;
		directories = null;
	}

	/** Null when the property is unset or no model file exists. */
	private static ImportPlan readPlan() throws CoreException {
		String file = System.getProperty(MODEL_PROPERTY);
		if (file == null || file.isEmpty()) {
			return null;
		}
		Path model = Path.of(file);
		if (!Files.isRegularFile(model)) {
			JavaLanguageServerPlugin.logInfo("TalmeFen: no model at " + model);
			return null;
		}
		try {
			return ImportPlan.read(model);
		} catch (IOException | RuntimeException e) {
			throw new CoreException(new Status(IStatus.ERROR, SnoutNature.BUNDLE_ID, "Cannot read the build model " + model, e));
		}
	}

	/** Whether either path lies within the other, compared canonically. */
	static boolean related(File a, File b) {
		Path x = canonical(a);
		Path y = canonical(b);
		// Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b".
		return x.startsWith(y) || y.startsWith(x);
	}

	private static Path canonical(File file) {
		try {
			return file.getCanonicalFile().toPath();
		} catch (IOException e) {
			return file.getAbsoluteFile().toPath().normalize();
		}
	}

}
