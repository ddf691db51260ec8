// Stand-in for Eclipse JDT LS: the base class of the importers contributed to
// org.eclipse.jdt.ls.core.importers, with the members importers use.
package org.eclipse.jdt.ls.core.internal;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public abstract class AbstractProjectImporter {

	/** The root folder the client opened. */
	protected File rootFolder;

	/** The folders this importer found its projects in; null until applies computes them. */
	protected Collection<Path> directories;

	public void initialize(File rootFolder) {
		this.rootFolder = rootFolder;
	}

	public abstract boolean applies(IProgressMonitor monitor) throws OperationCanceledException, CoreException;

	public abstract boolean applies(Collection<IPath> projectConfigurations, IProgressMonitor monitor)
			throws OperationCanceledException, CoreException;

	public abstract void importToWorkspace(IProgressMonitor monitor) throws OperationCanceledException, CoreException;

	public abstract void reset();
}
