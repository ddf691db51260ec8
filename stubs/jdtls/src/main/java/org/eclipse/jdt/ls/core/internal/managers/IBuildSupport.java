// Stand-in for Eclipse JDT LS: a build support contributed to org.eclipse.jdt.ls.core.buildSupport.
package org.eclipse.jdt.ls.core.internal.managers;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IBuildSupport {

	/** Whether this support manages the project. */
	boolean applies(IProject project);

	/** Whether a change of the resource calls for {@link #update}. */
	boolean isBuildFile(IResource resource);

	/** Brings the project in line with its build files. */
	void update(IProject project, boolean force, IProgressMonitor monitor) throws CoreException;

	/** Whether {@link #deleteInvalidProjects} removes this support's stale projects. */
	boolean hasSpecificDeleteProjectLogic();

	/** Deletes the candidates of this support that belong to none of the root paths. */
	void deleteInvalidProjects(Collection<IPath> rootPaths, ArrayList<IProject> candidates, IProgressMonitor monitor);

	String buildToolName();

	String unsupportedOperationMessage();
}
