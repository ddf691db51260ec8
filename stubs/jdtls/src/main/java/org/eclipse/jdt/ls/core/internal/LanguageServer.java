// Stand-in for Eclipse JDT LS: the application org.eclipse.jdt.ls.core.id1. It speaks LSP (JSON-RPC
// with Content-Length framing) on standard input and output and does the work through the Eclipse
// workspace and JDT core (ProjectsManager).
package org.eclipse.jdt.ls.core.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class LanguageServer implements IApplication {

	private static final Gson GSON = new Gson();

	private OutputStream out;
	private ProjectsManager projects;
	/** The folders the client opened, from initialize. */
	private final List<File> roots = new ArrayList<>();
	/** Completed once the roots are imported and built; requests that need the projects wait for it. */
	private final CompletableFuture<Void> ready = new CompletableFuture<>();
	private final ExecutorService requests = Executors.newCachedThreadPool(daemon("jdtls-request"));
	/** Notifications run one at a time, in the order they came. */
	private final ExecutorService notifications = Executors.newSingleThreadExecutor(daemon("jdtls-notification"));
	private final Map<IConfigurationElement, IDelegateCommandHandler> handlers = new HashMap<>();
	private volatile boolean shutdown;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
		// Only the protocol may reach standard output.
		System.setOut(System.err);
		projects = new ProjectsManager(this::notify);
		InputStream in = new BufferedInputStream(new FileInputStream(FileDescriptor.in));
		JsonObject message;
		while ((message = read(in)) != null) {
			String method = message.has("method") ? message.get("method").getAsString() : null;
			if ("exit".equals(method)) {
				break;
			}
			dispatch(method, message);
		}
		// As LSP asks: 0 after a shutdown request, 1 otherwise.
		return shutdown ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	private void dispatch(String method, JsonObject message) {
		JsonElement id = message.get("id");
		JsonElement params = message.get("params");
		if (method == null) {
			// A response: this server sends no requests.
			return;
		}
		if (id == null) {
			notifications.execute(() -> {
				try {
					notification(method, params);
				} catch (Exception | LinkageError e) {
					JavaLanguageServerPlugin.logException(method + " failed", e);
				}
			});
			return;
		}
		requests.execute(() -> {
			JsonObject answer = new JsonObject();
			answer.addProperty("jsonrpc", "2.0");
			answer.add("id", id);
			try {
				answer.add("result", request(method, params));
			} catch (ResponseError e) {
				answer.add("error", error(e.code, e.getMessage()));
			} catch (Exception | LinkageError e) {
				JavaLanguageServerPlugin.logException(method + " failed", e);
				answer.add("error", error(-32603, e.getMessage() != null ? e.getMessage() : e.toString()));
			}
			send(answer);
		});
	}

	private JsonElement request(String method, JsonElement params) throws Exception {
		switch (method) {
			case "initialize":
				return initialize(params.getAsJsonObject());
			case "shutdown":
				shutdown = true;
				projects.save();
				return JsonNull.INSTANCE;
			case "workspace/executeCommand":
				ready.join();
				return executeCommand(params.getAsJsonObject());
			case "java/buildWorkspace":
				ready.join();
				// true asks for a full build.
				return new JsonPrimitive(projects.build(params != null && params.isJsonPrimitive() && params.getAsBoolean()));
			// This stub answers code actions and inlay hints with empty lists, unlike JDT LS,
			// which computes them for the document.
			case "textDocument/codeAction":
			case "textDocument/inlayHint":
				return new JsonArray();
			// Any other request, such as completion or hover, fails here with the JSON-RPC
			// method-not-found code -32601, where JDT LS answers it.
			default:
				throw new ResponseError(-32601, "Unhandled method " + method);
		}
	}

	private void notification(String method, JsonElement params) throws Exception {
		JsonObject p = params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
		String uri = p.has("textDocument") ? p.getAsJsonObject("textDocument").get("uri").getAsString() : null;
		switch (method) {
			case "initialized" -> initialized();
			case "textDocument/didOpen" -> projects.open(uri, p.getAsJsonObject("textDocument").get("text").getAsString());
			case "textDocument/didChange" -> projects.change(uri, p.getAsJsonArray("contentChanges"));
			case "textDocument/didSave" -> projects.saved(uri);
			case "textDocument/didClose" -> projects.close(uri);
			// Other notifications, such as workspace/didChangeConfiguration, are dropped in this
			// stub, while JDT LS acts on them.
			default -> {
				// Accepted and not acted on.
			}
		}
	}

	private JsonObject initialize(JsonObject params) {
		if (params.has("workspaceFolders") && params.get("workspaceFolders").isJsonArray()) {
			for (JsonElement folder : params.getAsJsonArray("workspaceFolders")) {
				roots.add(new File(URI.create(folder.getAsJsonObject().get("uri").getAsString())));
			}
		}
		if (roots.isEmpty() && params.has("rootUri") && !params.get("rootUri").isJsonNull()) {
			roots.add(new File(URI.create(params.get("rootUri").getAsString())));
		} else if (roots.isEmpty() && params.has("rootPath") && !params.get("rootPath").isJsonNull()) {
			roots.add(new File(params.get("rootPath").getAsString()));
		}
		JsonObject sync = new JsonObject();
		sync.addProperty("openClose", true);
		sync.addProperty("change", 2);
		sync.add("save", new JsonObject());
		JsonObject commands = new JsonObject();
		commands.add("commands", GSON.toJsonTree(commands().keySet()));
		// The capabilities name only document sync, code actions, inlay hints and the contributed
		// commands, far fewer than JDT LS announces.
		JsonObject capabilities = new JsonObject();
		capabilities.add("textDocumentSync", sync);
		capabilities.addProperty("codeActionProvider", true);
		capabilities.addProperty("inlayHintProvider", true);
		capabilities.add("executeCommandProvider", commands);
		JsonObject info = new JsonObject();
		info.addProperty("name", "JDT LS stand-in");
		JsonObject result = new JsonObject();
		result.add("capabilities", capabilities);
		result.add("serverInfo", info);
		return result;
	}

	/** Imports the roots, builds, and reports the service ready, whether the import worked or not. */
	private void initialized() {
		try {
			projects.importProjects(roots, new NullProgressMonitor());
			projects.build(false);
		} catch (Exception | LinkageError e) {
			JavaLanguageServerPlugin.logException("The import failed", e);
		} finally {
			JsonObject status = new JsonObject();
			status.addProperty("type", "ServiceReady");
			status.addProperty("message", "ServiceReady");
			notify("language/status", status);
			ready.complete(null);
		}
	}

	private JsonElement executeCommand(JsonObject params) throws Exception {
		String command = params.get("command").getAsString();
		IDelegateCommandHandler handler = handler(command);
		if (handler == null) {
			throw new ResponseError(-32601, "No delegateCommandHandler for " + command);
		}
		// Plain values, as handlers expect: strings, numbers, booleans, lists and maps.
		List<Object> arguments = new ArrayList<>();
		if (params.has("arguments") && params.get("arguments").isJsonArray()) {
			for (JsonElement argument : params.getAsJsonArray("arguments")) {
				arguments.add(GSON.fromJson(argument, Object.class));
			}
		}
		return GSON.toJsonTree(handler.executeCommand(command, arguments, new NullProgressMonitor()));
	}

	/** The contributed handlers' elements by command id. */
	private static Map<String, IConfigurationElement> commands() {
		Map<String, IConfigurationElement> commands = new LinkedHashMap<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.jdt.ls.core", "delegateCommandHandler")) {
			for (IConfigurationElement command : element.getChildren("command")) {
				commands.put(command.getAttribute("id"), element);
			}
		}
		return commands;
	}

	/** The handler of the command, created on first use; null when none is contributed. */
	private synchronized IDelegateCommandHandler handler(String command) throws CoreException {
		IConfigurationElement element = commands().get(command);
		if (element == null) {
			return null;
		}
		IDelegateCommandHandler handler = handlers.get(element);
		if (handler == null) {
			handler = (IDelegateCommandHandler) element.createExecutableExtension("class");
			handlers.put(element, handler);
		}
		return handler;
	}

	void notify(String method, JsonObject params) {
		JsonObject message = new JsonObject();
		message.addProperty("jsonrpc", "2.0");
		message.addProperty("method", method);
		message.add("params", params);
		send(message);
	}

	private void send(JsonObject message) {
		byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			try {
				out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// The client is gone; exit follows from the closed input.
			}
		}
	}

	/** The next message, or null at the end of the input. */
	private static JsonObject read(InputStream in) throws IOException {
		int length = -1;
		StringBuilder header = new StringBuilder();
		while (true) {
			int c = in.read();
			if (c < 0) {
				return null;
			}
			if (c != '\n') {
				header.append((char) c);
				continue;
			}
			String line = header.toString().trim();
			header.setLength(0);
			if (line.isEmpty() && length >= 0) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		byte[] body = in.readNBytes(length);
		return body.length < length ? null
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}

	private static java.util.concurrent.ThreadFactory daemon(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}

	/** A JSON-RPC error answer. */
	private static final class ResponseError extends Exception {
		final int code;

		ResponseError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
