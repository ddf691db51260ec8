package com.talmefen.engine.jdtls;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.managers.IBuildSupport;

/**
 * Build support for projects carrying the TalmeFen nature. Their setup comes
 * from the Gradle build model, so there are no build files to watch here.
 */
public final class SnoutBuildSupport implements IBuildSupport {

	@Override
	public boolean applies(IProject project) {
		return SnoutNature.has(project);
	}

	@Override
	public boolean isBuildFile(IResource resource) {
		// Returning false here means no build file edit ever triggers an update of these projects.
		return false;
	}

	@Override
	public void update(IProject project, boolean force, IProgressMonitor monitor) throws CoreException {
		// The source folders and classpath of a project come from the Gradle
		// build alone; there is nothing that would need reconciling.
	}

	/** Projects of this support are removed by {@link #deleteInvalidProjects}. */
	@Override
	public boolean hasSpecificDeleteProjectLogic() {
		return true;
	}

	/** Deletes the TalmeFen projects whose root is unknown or related to none of the root paths. */
	@Override
	public void deleteInvalidProjects(Collection<IPath> rootPaths, ArrayList<IProject> candidates, IProgressMonitor monitor) {
		// Candidates of other build supports are left to them.
		for (IProject project : candidates) {
			if (!applies(project)) {
				continue;
			}
			try {
				String root = project.getPersistentProperty(WorkspaceLayout.ROOT_DIR);
				// Kept only when its recorded root is related to at least one root path; a project
				// without a recorded root is always deleted.
				if (root != null && rootPaths.stream().anyMatch(p -> SnoutProjectImporter.related(p.toFile(), new File(root)))) {
					continue;
				}
				// Deleted with force true and its contents left on disk (deleteContent false).
				project.delete(false, true, monitor);
			} catch (CoreException e) {
				JavaLanguageServerPlugin.logException("TalmeFen: could not remove project " + project.getName(), e);
			}
		}
	}

	@Override
	public String buildToolName() {
		return "Gradle";
	}

	@Override
	public String unsupportedOperationMessage() {
		return "TalmeFen reads the source folders and classpath from the Gradle build. Change the build file instead.";
	}
}
