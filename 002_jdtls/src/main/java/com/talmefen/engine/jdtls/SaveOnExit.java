package com.talmefen.engine.jdtls;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Saves the workspace when the server's JVM shuts down.
 *
 * <p>Registered from the project importer's static initialization.</p>
 */
final class SaveOnExit {

	/** How long shutdown waits for the save. */
	static final long LIMIT_MILLIS = 4_000;

	/**
	 * Guards against adding a second shutdown hook when register is called again.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	private SaveOnExit() {
	}

	static void register() {
		if (!REGISTERED.compareAndSet(false, true)) {
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(SaveOnExit::save, "snout-save-workspace"));
	}

	private static void save() {
		// A daemon thread with a bounded join, so a hanging save does not hold up shutdown.
		Thread saver = new Thread(() -> {
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				workspace.save(true, new NullProgressMonitor());
			} catch (Throwable ignored) {
				// Shutting down, there is nothing to report to.
			}
		}, "snout-save-workspace-run");
		// Daemon so that a save still running after the join cannot keep the JVM alive.
		saver.setDaemon(true);
		saver.start();
		try {
			// Shutdown proceeds after LIMIT_MILLIS even if the save has not finished.
			saver.join(LIMIT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
