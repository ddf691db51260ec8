package com.talmefen.engine.jdtls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ExternalFoldersManager;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.osgi.framework.Bundle;

/**
 * Workspace commands TalmeFen answers for via {@code snout.*}: reimporting
 * the build model, starting a debug session, dumping threads and refreshing
 * external class folders.
 */
public final class SnoutCommands implements IDelegateCommandHandler {

	/** How long the debug server waits for its client to connect. */
	private static final int DEBUG_ACCEPT_MILLIS = 30 * 60_000;

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		if ("snout.reimport".equals(commandId)) {
			return reimport(monitor);
		}
		if ("snout.startDebugSession".equals(commandId)) {
			return startDebugSession();
		}
		if ("snout.threadDump".equals(commandId)) {
			return threadDump();
		}
		// Every id not handled above except snout.refreshClassFolders is rejected here.
		if (!"snout.refreshClassFolders".equals(commandId)) {
			throw new UnsupportedOperationException(commandId);
		}
		long start = System.currentTimeMillis();
		int refreshed = 0;
		ExternalFoldersManager folders = ExternalFoldersManager.getExternalFoldersManager();
		// A null argument list is treated as empty, which leads to the full refresh below.
		for (Object argument : arguments == null ? List.<Object>of() : arguments) {
			// Each argument is taken as an external folder path, mapped to its linked workspace
			// folder.
			IFolder link = folders.getFolder(new Path(String.valueOf(argument)));
			if (link != null && link.exists()) {
				link.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				refreshed++;
			}
		}
		if (refreshed == 0) {
			// No linked folder matched: refresh all external archives and folders instead.
			JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).refreshExternalArchives(null, monitor);
		}
		JavaLanguageServerPlugin.logInfo("TalmeFen: refreshed " + refreshed + " class folder(s) in "
				+ (System.currentTimeMillis() - start) + " ms");
		return refreshed;
	}

	/**
	 * Rereads the build model named by the model property and applies it to
	 * the workspace again, with auto-builds cancelled first.
	 *
	 * @return the number of projects imported
	 */
	private static int reimport(IProgressMonitor monitor) throws Exception {
		long start = System.currentTimeMillis();
		String file = System.getProperty(SnoutProjectImporter.MODEL_PROPERTY);
		if (file == null || file.isEmpty()) {
			return 0;
		}
		ImportPlan plan = ImportPlan.read(java.nio.file.Path.of(file));
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Cancelled first so a running auto-build does not contend with the layout change for the
		// workspace root.
		Job.getJobManager().cancel(ResourcesPlugin.FAMILY_AUTO_BUILD);
		// Run as one workspace operation locking the root, with resource change notifications
		// deferred until it ends.
		workspace.run(m -> WorkspaceLayout.apply(plan, m), workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		JavaLanguageServerPlugin.logInfo("TalmeFen: imported " + plan.projects.size() + " project(s) again in "
				+ (System.currentTimeMillis() - start) + " ms");
		return plan.projects.size();
	}

	/**
	 * Java-level stacks of all threads of the running JVM, with their locks,
	 * followed by the jobs currently running.
	 */
	static String threadDump() {
		StringBuilder out = new StringBuilder();
		// Both flags true so locked monitors and synchronizers are filled in for the loops below.
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			out.append('"').append(t.getThreadName()).append("\" ").append(t.getThreadState());
			if (t.getLockName() != null) {
				out.append(" on ").append(t.getLockName());
			}
			if (t.getLockOwnerName() != null) {
				out.append(" held by \"").append(t.getLockOwnerName()).append('"');
			}
			out.append('\n');
			StackTraceElement[] stack = t.getStackTrace();
			// At most 40 frames per thread keep the dump bounded.
			for (int i = 0; i < Math.min(stack.length, 40); i++) {
				out.append("    at ").append(stack[i]).append('\n');
			}
			for (MonitorInfo m : t.getLockedMonitors()) {
				out.append("    holds ").append(m).append('\n');
			}
			for (LockInfo l : t.getLockedSynchronizers()) {
				out.append("    holds ").append(l).append('\n');
			}
		}
		out.append("Running jobs:\n");
		for (Job job : Job.getJobManager().find(null)) {
			if (job.getState() == Job.RUNNING) {
				out.append("    ").append(job.getName()).append(" (").append(job.getClass().getName())
						.append(", rule ").append(job.getRule()).append(", thread ")
						.append(job.getThread() == null ? "?" : job.getThread().getName()).append(")\n");
			}
		}
		return out.toString();
	}

	/**
	 * Opens a java-debug protocol server on a loopback port of its own for a
	 * single connection, and returns that port. The classes are loaded
	 * reflectively from the java-debug bundle.
	 */
	private static int startDebugSession() throws Exception {
		Bundle bundle = Platform.getBundle("com.microsoft.java.debug.plugin");
		if (bundle == null) {
			throw new IllegalStateException("java-debug is not loaded");
		}
		// Loaded through the bundle's class loader because java-debug is reached only
		// reflectively.
		Class<?> contextClass = bundle.loadClass("com.microsoft.java.debug.core.adapter.IProviderContext");
		Method context = bundle.loadClass("com.microsoft.java.debug.plugin.internal.JdtProviderContextFactory")
				.getMethod("createProviderContext");
		Constructor<?> server = bundle.loadClass("com.microsoft.java.debug.core.adapter.ProtocolServer")
				.getConstructor(InputStream.class, OutputStream.class, contextClass);
		Method run = server.getDeclaringClass().getMethod("run");
		// Any free port on loopback, one pending connection.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept gives up after 30 minutes without a client, ending the thread through the
		// IOException branch.
		socket.setSoTimeout(DEBUG_ACCEPT_MILLIS);
		Thread serve = new Thread(() -> {
			// Both sockets close when the session ends, so exactly one connection is ever served.
			try (ServerSocket s = socket; Socket connection = s.accept()) {
				run.invoke(server.newInstance(connection.getInputStream(), connection.getOutputStream(),
						context.invoke(null)));
			} catch (IOException e) {
				JavaLanguageServerPlugin.logInfo("TalmeFen: debug session ended: " + e);
			} catch (ReflectiveOperationException e) {
				JavaLanguageServerPlugin.logException("TalmeFen: debug session failed", e);
			}
		}, "snout-debug-session");
		serve.setDaemon(true);
		serve.start();
		JavaLanguageServerPlugin.logInfo("TalmeFen: debug session on " + socket.getLocalSocketAddress());
		// The port is returned before a client connects; the listener is already bound at this
		// point.
		return socket.getLocalPort();
	}
}
