// Stand-in for Eclipse JDT LS: imports the client's roots through the contributed importers and
// build supports, builds the workspace, publishes the build's problems as diagnostics, and keeps
// the open documents as working copies.
package org.eclipse.jdt.ls.core.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.ls.core.internal.managers.IBuildSupport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class ProjectsManager {

	/** JDT LS's BuildWorkspaceStatus values. */
	static final int FAILED = 0;
	static final int SUCCEED = 1;
	static final int WITH_ERROR = 2;

	private static final Gson GSON = new Gson();

	private final BiConsumer<String, JsonObject> client;
	private List<IBuildSupport> buildSupports;
	/** The files whose last published diagnostics were not empty. */
	private Set<String> published = new HashSet<>();
	private final Map<String, ICompilationUnit> open = new ConcurrentHashMap<>();

	ProjectsManager(BiConsumer<String, JsonObject> client) {
		this.client = client;
	}

	/** Imports each root with the first importer, by order, that applies to it; then drops stale projects. */
	void importProjects(List<File> roots, IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Builds run when asked for: after the import, on didSave and on java/buildWorkspace.
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-build is always off in this stub, whereas JDT LS follows the java.autobuild.enabled
		// setting.
		description.setAutoBuilding(false);
		workspace.setDescription(description);
		workspace.run(m -> {
			for (File root : roots) {
				importRoot(root, m);
			}
			List<IPath> rootPaths = roots.stream().map(f -> IPath.fromOSString(f.getAbsolutePath())).toList();
			ArrayList<IProject> candidates = new ArrayList<>(List.of(workspace.getRoot().getProjects()));
			for (IBuildSupport support : buildSupports()) {
				if (support.hasSpecificDeleteProjectLogic()) {
					support.deleteInvalidProjects(rootPaths, candidates, m);
				}
			}
			// A reused workspace learns of the files changed while the server was down.
			workspace.getRoot().refreshLocal(IResource.DEPTH_INFINITE, m);
		}, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
	}

	private static void importRoot(File root, IProgressMonitor monitor) throws CoreException {
		for (IConfigurationElement element : ordered("importers")) {
			AbstractProjectImporter importer = (AbstractProjectImporter) element.createExecutableExtension("class");
			importer.initialize(root);
			try {
				if (importer.applies(monitor)) {
					importer.importToWorkspace(monitor);
					return;
				}
			} finally {
				importer.reset();
			}
		}
		JavaLanguageServerPlugin.logInfo("No importer applies to " + root);
	}

	/** The contributions to an extension point of this bundle, by their order attribute. */
	private static List<IConfigurationElement> ordered(String point) {
		List<IConfigurationElement> elements = new ArrayList<>(List.of(
				Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.jdt.ls.core", point)));
		elements.sort(Comparator.comparingInt(e -> {
			String order = e.getAttribute("order");
			return order == null ? Integer.MAX_VALUE : Integer.parseInt(order.trim());
		}));
		return elements;
	}

	private synchronized List<IBuildSupport> buildSupports() throws CoreException {
		if (buildSupports == null) {
			List<IBuildSupport> supports = new ArrayList<>();
			for (IConfigurationElement element : ordered("buildSupport")) {
				supports.add((IBuildSupport) element.createExecutableExtension("class"));
			}
			buildSupports = supports;
		}
		return buildSupports;
	}

	/** Builds the workspace and publishes its problems; answers a BuildWorkspaceStatus. */
	int build(boolean full) {
		try {
			ResourcesPlugin.getWorkspace().build(full ? IncrementalProjectBuilder.FULL_BUILD
					: IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
			return publishDiagnostics() ? WITH_ERROR : SUCCEED;
		} catch (CoreException | OperationCanceledException e) {
			JavaLanguageServerPlugin.logException("The build failed", e);
			return FAILED;
		}
	}

	/** Publishes the Java problems of every file, and empty lists where problems went away; true when there are errors. */
	private synchronized boolean publishDiagnostics() throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		boolean errors = false;
		for (IMarker marker : root.findMarkers(IJavaModelMarker.BUILDPATH_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
			errors |= marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR;
			JavaLanguageServerPlugin.logError(marker.getResource().getName() + ": "
					+ marker.getAttribute(IMarker.MESSAGE, ""));
		}
		Map<String, JsonArray> diagnostics = new LinkedHashMap<>();
		Map<IFile, String> texts = new LinkedHashMap<>();
		for (IMarker marker : root.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
			errors |= marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR;
			if (!(marker.getResource() instanceof IFile file) || file.getLocationURI() == null) {
				continue;
			}
			String text = texts.computeIfAbsent(file, ProjectsManager::text);
			diagnostics.computeIfAbsent(ResourceUtils.fixURI(file.getLocationURI()), u -> new JsonArray())
					.add(diagnostic(marker, text));
		}
		for (String uri : published) {
			if (!diagnostics.containsKey(uri)) {
				publish(uri, new JsonArray());
			}
		}
		diagnostics.forEach(this::publish);
		published = new HashSet<>(diagnostics.keySet());
		return errors;
	}

	private void publish(String uri, JsonArray diagnostics) {
		JsonObject params = new JsonObject();
		params.addProperty("uri", uri);
		params.add("diagnostics", diagnostics);
		client.accept("textDocument/publishDiagnostics", params);
	}

	private static JsonObject diagnostic(IMarker marker, String text) {
		int line = Math.max(0, marker.getAttribute(IMarker.LINE_NUMBER, 1) - 1);
		int start = marker.getAttribute(IMarker.CHAR_START, -1);
		int end = marker.getAttribute(IMarker.CHAR_END, -1);
		JsonObject range = new JsonObject();
		range.add("start", start < 0 ? position(line, 0) : GSON.toJsonTree(JDTUtils.position(text, start)));
		range.add("end", end < 0 ? position(line, 0) : GSON.toJsonTree(JDTUtils.position(text, end)));
		int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
		JsonObject d = new JsonObject();
		d.add("range", range);
		d.addProperty("severity", severity == IMarker.SEVERITY_ERROR ? 1 : severity == IMarker.SEVERITY_WARNING ? 2 : 3);
		d.addProperty("code", String.valueOf(marker.getAttribute(IJavaModelMarker.ID, 0)));
		d.addProperty("source", "Java");
		d.addProperty("message", marker.getAttribute(IMarker.MESSAGE, ""));
		return d;
	}

	private static JsonElement position(int line, int character) {
		JsonObject p = new JsonObject();
		p.addProperty("line", line);
		p.addProperty("character", character);
		return p;
	}

	private static String text(IFile file) {
		try (InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), file.getCharset());
		} catch (CoreException | IOException e) {
			return "";
		}
	}

	/** An opened Java file becomes a working copy holding the editor's text. */
	void open(String uri, String text) throws CoreException {
		ICompilationUnit cu = JDTUtils.resolveCompilationUnit(uri);
		if (cu == null) {
			return;
		}
		cu.becomeWorkingCopy(new NullProgressMonitor());
		if (!text.equals(cu.getBuffer().getContents())) {
			cu.getBuffer().setContents(text);
		}
		open.put(uri, cu);
	}

	/** Applies the edits to the working copy: whole texts, or ranges replaced. */
	void change(String uri, JsonArray changes) throws CoreException {
		// Edits here only update the working copy; no diagnostics follow until a save or a build,
		// unlike JDT LS, which reconciles open documents as they change and publishes their
		// problems.
		ICompilationUnit cu = open.get(uri);
		if (cu == null) {
			return;
		}
		IBuffer buffer = cu.getBuffer();
		for (JsonElement c : changes) {
			JsonObject change = c.getAsJsonObject();
			String text = change.get("text").getAsString();
			if (!change.has("range")) {
				buffer.setContents(text);
				continue;
			}
			JsonObject range = change.getAsJsonObject("range");
			String contents = buffer.getContents();
			int from = offset(contents, range.getAsJsonObject("start"));
			buffer.replace(from, offset(contents, range.getAsJsonObject("end")) - from, text);
		}
	}

	private static int offset(String text, JsonObject position) {
		int line = position.get("line").getAsInt();
		int offset = 0;
		for (int i = 0; i < line; i++) {
			int next = text.indexOf('\n', offset);
			if (next < 0) {
				return text.length();
			}
			offset = next + 1;
		}
		return Math.min(text.length(), offset + position.get("character").getAsInt());
	}

	/** A saved file is read again; build files update their projects; then the workspace is built. */
	void saved(String uri) throws CoreException {
		IProgressMonitor monitor = new NullProgressMonitor();
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URI.create(uri))) {
			file.refreshLocal(IResource.DEPTH_ZERO, monitor);
			for (IBuildSupport support : buildSupports()) {
				if (support.applies(file.getProject()) && support.isBuildFile(file)) {
					support.update(file.getProject(), false, monitor);
				}
			}
		}
		build(false);
	}

	void close(String uri) throws CoreException {
		ICompilationUnit cu = open.remove(uri);
		if (cu != null) {
			cu.discardWorkingCopy();
		}
	}

	void save() throws CoreException {
		ResourcesPlugin.getWorkspace().save(true, new NullProgressMonitor());
	}
}
