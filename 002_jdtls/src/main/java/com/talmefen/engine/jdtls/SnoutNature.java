package com.talmefen.engine.jdtls;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Project nature marking the workspace projects TalmeFen imports.
 */
public final class SnoutNature implements IProjectNature {

	static final String BUNDLE_ID = "com.talmefen.engine.jdtls";
	public static final String ID = BUNDLE_ID + ".nature";

	private IProject project;

	/** Whether the project is accessible and carries this nature, without ever throwing. */
	static boolean has(IProject project) {
		try {
			// Checking accessibility first avoids hasNature throwing on closed or missing
			// projects; any CoreException left still counts as false.
			return project != null && project.isAccessible() && project.hasNature(ID);
		} catch (CoreException e) {
			return false;
		}
	}

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
