// Stand-in for java-debug's jdtls plugin (com.microsoft.java.debug.plugin): the delegate command handler
// for the vscode.java.* commands the engine calls, computed from the workspace through the Java model and
// jdt.launching.
package com.microsoft.java.debug.plugin.internal;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

import com.microsoft.java.debug.core.adapter.ProtocolServer;

public final class JavaDebugDelegateCommandHandler implements IDelegateCommandHandler {

	/** How long a debug server waits for its client to connect. */
	private static final int ACCEPT_MILLIS = 30 * 60_000;

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		switch (commandId) {
			case "vscode.java.resolveClasspath":
				return resolveClasspath(argument(arguments, 0), argument(arguments, 1));
			case "vscode.java.resolveJavaExecutable":
				return resolveJavaExecutable(argument(arguments, 0), argument(arguments, 1));
			case "vscode.java.resolveMainClass":
				// The command's arguments are ignored, so every workspace source is searched,
				// whereas java-debug's plugin can narrow the search to a path passed as the first
				// argument.
				return resolveMainClass(monitor);
			case "vscode.java.startDebugSession":
				return startDebugSession();
			// Command ids other than these four throw UnsupportedOperationException here, while
			// java-debug's plugin also answers further vscode.java.* commands, such as
			// vscode.java.buildWorkspace and vscode.java.updateDebugSettings.
			default:
				throw new UnsupportedOperationException(commandId);
		}
	}

	/**
	 * The runtime paths of the project that runs the main class: [module path, classpath], without
	 * the JDK's own. Test code is included only for a main class among the test sources.
	 */
	private static List<List<String>> resolveClasspath(String mainClass, String projectName) throws CoreException {
		IJavaProject project = project(mainClass, projectName);
		IType type = project.findType(mainClass.replace('$', '.'));
		boolean excludeTests = type == null || !isTest(type);
		Set<String> modulepath = new LinkedHashSet<>();
		Set<String> classpath = new LinkedHashSet<>();
		for (IRuntimeClasspathEntry entry : JavaRuntime.computeUnresolvedRuntimeClasspath(project, excludeTests)) {
			if (JavaRuntime.isVMInstallReference(entry)) {
				continue;
			}
			for (IRuntimeClasspathEntry resolved : JavaRuntime.resolveRuntimeClasspathEntry(entry, project, excludeTests)) {
				String location = resolved.getLocation();
				if (location == null) {
					continue;
				}
				if (resolved.getClasspathProperty() == IRuntimeClasspathEntry.MODULE_PATH) {
					modulepath.add(location);
				} else if (resolved.getClasspathProperty() == IRuntimeClasspathEntry.USER_CLASSES
						|| resolved.getClasspathProperty() == IRuntimeClasspathEntry.CLASS_PATH) {
					classpath.add(location);
				}
			}
		}
		return List.of(new ArrayList<>(modulepath), new ArrayList<>(classpath));
	}

	/** The java executable of the project's JDK, else of the workspace's default one; null when none is known. */
	private static String resolveJavaExecutable(String mainClass, String projectName) throws CoreException {
		IVMInstall vm = JavaRuntime.getVMInstall(project(mainClass, projectName));
		if (vm == null) {
			vm = JavaRuntime.getDefaultVMInstall();
		}
		if (vm == null || vm.getInstallLocation() == null) {
			return null;
		}
		boolean windows = File.separatorChar == '\\';
		return new File(vm.getInstallLocation(), "bin/" + (windows ? "java.exe" : "java")).getAbsolutePath();
	}

	/** Every type with a main method in the sources of the workspace's Java projects. */
	private static List<Map<String, String>> resolveMainClass(IProgressMonitor monitor) throws CoreException {
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(model().getJavaProjects(), IJavaSearchScope.SOURCES);
		SearchPattern pattern = SearchPattern.createPattern("main(String[]) void", IJavaSearchConstants.METHOD,
				IJavaSearchConstants.DECLARATIONS, SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE);
		Map<String, Map<String, String>> found = new LinkedHashMap<>();
		new SearchEngine().search(pattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() }, scope,
				new SearchRequestor() {
					@Override
					public void acceptSearchMatch(SearchMatch match) throws CoreException {
						if (!(match.getElement() instanceof IMethod method) || !method.isMainMethod()) {
							return;
						}
						Map<String, String> item = new LinkedHashMap<>();
						item.put("mainClass", method.getDeclaringType().getFullyQualifiedName());
						item.put("projectName", method.getJavaProject().getElementName());
						IResource file = method.getResource();
						item.put("filePath", file == null || file.getLocation() == null ? null : file.getLocation().toOSString());
						found.put(item.get("projectName") + "/" + item.get("mainClass"), item);
					}
				}, monitor);
		return new ArrayList<>(found.values());
	}

	/**
	 * Serves one java-debug session on a loopback port of its own and returns the port; the server is
	 * listening when this returns.
	 */
	private static int startDebugSession() throws IOException {
		// Each call opens its own loopback socket with a backlog of one, serving a single session.
		// The socket is closed after that session or after the 30-minute accept timeout.
		// java-debug's plugin instead starts one shared debug server and returns its port, and
		// that server keeps accepting sessions.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(ACCEPT_MILLIS);
		Thread serve = new Thread(() -> {
			try (ServerSocket s = socket; Socket connection = s.accept()) {
				new ProtocolServer(connection.getInputStream(), connection.getOutputStream(),
						JdtProviderContextFactory.createProviderContext()).run();
			} catch (IOException e) {
				JavaLanguageServerPlugin.logInfo("java-debug: debug session ended: " + e);
			}
		}, "java-debug-session");
		serve.setDaemon(true);
		serve.start();
		return socket.getLocalPort();
	}

	/** The named project, else the one project whose own sources declare the main class. */
	private static IJavaProject project(String mainClass, String projectName) throws CoreException {
		if (mainClass == null) {
			throw new IllegalArgumentException("no main class given");
		}
		if (projectName != null) {
			IJavaProject project = model().getJavaProject(projectName);
			if (!project.exists()) {
				throw new IllegalArgumentException("no Java project named " + projectName);
			}
			return project;
		}
		List<IJavaProject> found = new ArrayList<>();
		for (IJavaProject project : model().getJavaProjects()) {
			IType type = project.findType(mainClass.replace('$', '.'));
			if (type != null && !type.isBinary() && project.equals(type.getJavaProject())) {
				found.add(project);
			}
		}
		if (found.size() != 1) {
			throw new IllegalArgumentException(found.isEmpty() ? "no project declares " + mainClass
					: mainClass + " is declared in " + found.size() + " projects; name one");
		}
		return found.get(0);
	}

	private static boolean isTest(IType type) {
		try {
			IPackageFragmentRoot root = (IPackageFragmentRoot) type.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
			return root != null && root.getRawClasspathEntry().isTest();
		} catch (CoreException e) {
			return false;
		}
	}

	private static IJavaModel model() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
	}

	private static String argument(List<Object> arguments, int index) {
		return arguments == null || arguments.size() <= index || arguments.get(index) == null ? null
				: String.valueOf(arguments.get(index));
	}
}
