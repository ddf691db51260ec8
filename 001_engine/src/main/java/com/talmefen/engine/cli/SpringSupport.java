/*
 * Sits between the editor and jdtls. fromApp sees each editor message: it answers Spring
 * properties and YAML files itself, and for Java files it records edits and code-action or
 * inlay-hint requests. jdtlsResponse and jdtlsDiagnostics then merge Spring results into jdtls's
 * replies and diagnostics. All Spring work goes to a bridge through workspace/executeCommand on a
 * cached pool, while a single timer thread debounces edits and validations. Path keys from key let
 * the editor's and jdtls's URIs meet in shared maps of text and diagnostics. start must run first:
 * its scan completes the scanned future that later work waits on, and a failed scan turns
 * available off for good.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * TalmeFen's Spring support beside jdtls. Spring properties files are handled
 * here through the {@code snout.spring.*} commands, and Spring diagnostics,
 * code actions and inlay hints are merged into jdtls's own.
 */
final class SpringSupport {

    /** Callback that receives a reply message. */
    interface Responder {
        void respond(JsonObject message);
    }

    private final LspProxy proxy;
    /**
     * Receives every message going back to the editor: merged diagnostics, merged replies and
     * answers for properties files.
     */
    private final Consumer<JsonObject> toApp;
    private final PrintStream log;
    /**
     * Runs only debounce timers for flush and validate, which hand the real work to the pool, so
     * one slow bridge call never delays another timer.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "snout-spring");
        t.setDaemon(true);
        return t;
    });
    /**
     * Runs the bridge calls, which may block for many minutes on scanned or on a command reply.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "snout-spring-request");
        t.setDaemon(true);
        return t;
    });
    // Text of the open properties files, by path key.
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    /**
     * Latest jdtls diagnostics per path key, kept so publish can resend them merged with the
     * Spring ones.
     */
    private final Map<String, JsonArray> jdtlsDiagnostics = new ConcurrentHashMap<>();
    /**
     * Spring diagnostics per path key; apply removes an entry instead of storing an empty array.
     */
    private final Map<String, JsonArray> springDiagnostics = new ConcurrentHashMap<>();
    /**
     * Original URI text per path key, so publishes use the spelling the client and jdtls used
     * rather than the filesystem path.
     */
    private final Map<String, String> uris = new ConcurrentHashMap<>();
    /**
     * Java code-action and inlay-hint requests awaiting jdtls's reply, keyed by the id's JSON
     * text, so a numeric 1 and a string "1" stay apart.
     */
    private final Map<String, JsonObject> pendingRequests = new ConcurrentHashMap<>();
    /**
     * URIs changed since the last flush, in order with duplicates collapsed; the lock on this set
     * also guards the flush field.
     */
    private final Set<String> dirty = new LinkedHashSet<>();
    private ScheduledFuture<?> flush;
    /**
     * One scheduled validation per path key, so a newer edit cancels the older one still waiting.
     */
    private final Map<String, ScheduledFuture<?>> validations = new ConcurrentHashMap<>();
    /**
     * Completed when the initial scan ends, whether it succeeded or failed; waiters then check
     * available.
     */
    private final CompletableFuture<Void> scanned = new CompletableFuture<>();
    /**
     * Set false only when the initial scan fails, and every Spring step checks it.
     */
    private volatile boolean available = true;

    SpringSupport(LspProxy proxy, Consumer<JsonObject> toApp, PrintStream log) {
        this.proxy = proxy;
        this.toApp = toApp;
        this.log = log;
    }

    static boolean isPropertiesFile(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return (name.startsWith("application") || name.startsWith("bootstrap"))
                && (name.endsWith(".properties") || name.endsWith(".yml") || name.endsWith(".yaml"));
    }

    /** Canonical form of a document URI, so the app's and jdtls's always meet. */
    static String key(String uri) {
        try {
            if (uri.startsWith("file:")) {
                return Path.of(URI.create(uri)).toAbsolutePath().normalize().toString();
            }
        } catch (RuntimeException ignored) {
            // Not a file URI we understand.
        }
        return uri;
    }

    void start() {
        // The initial scan can take long, so it runs on the pool.
        pool.submit(() -> {
            try {
                long start = System.nanoTime();
                // Waits up to 1800 seconds. The reply carries per-file diagnostics under
                // "diagnostics" and a "stats" value that is only logged.
                JsonObject r = command("snout.spring.scan", new JsonObject(), 1_800).getAsJsonObject();
                apply(r.getAsJsonObject("diagnostics"));
                log.println("snout-engine: Spring model ready in "
                        + (System.nanoTime() - start) / 1_000_000 + " ms: " + r.get("stats"));
            } catch (Exception e) {
                // Any failure, a timeout included, disables Spring support for the rest of the
                // session.
                available = false;
                log.println("snout-engine: no Spring support: " + SnoutEngine.describe(e));
            } finally {
                // Completed in finally, so nothing waiting on the scan hangs when it fails.
                scanned.complete(null);
                // Documents opened while the scan ran were not validated yet; validate them now.
                for (String path : documents.keySet()) {
                    // After a failed scan these validations find available false and do nothing.
                    validate(uris.getOrDefault(path, path), 0);
                }
            }
        });
    }

    void shutdown() {
        // shutdownNow interrupts running tasks; the daemon threads would not keep the JVM alive
        // anyway.
        timer.shutdownNow();
        pool.shutdownNow();
    }

    /**
     * The params travel as one JSON string argument, not as an object. The call blocks for up to
     * timeoutSeconds, and a timeout reaches the caller as an exception.
     */
    private JsonElement command(String command, JsonObject params, int timeoutSeconds) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("command", command);
        JsonArray args = new JsonArray();
        args.add(params.toString());
        p.add("arguments", args);
        return proxy.request("workspace/executeCommand", p).get(timeoutSeconds, TimeUnit.SECONDS);
    }

    /** Picks the live profiles; the bridge's full result is unwrapped for the caller. */
    JsonElement setProfiles(JsonObject params) throws Exception {
        // Goes through request, so this throws when the scan failed; the returned diagnostics are
        // published before the reply is built.
        JsonElement result = request("snout.spring.setProfiles", params);
        apply(result.getAsJsonObject().getAsJsonObject("diagnostics"));
        revalidateDocuments();
        // The diagnostics are dropped from the reply because they are already published. The
        // "profiles" member alone is returned when present, otherwise the rest of the object.
        JsonObject out = result.getAsJsonObject().deepCopy();
        out.remove("diagnostics");
        return out.has("profiles") ? out.get("profiles") : out;
    }

    /**
     * Refreshes the profiles and folds the refreshed diagnostics in. Skipped
     * before the first scan finishes or when Spring support is unavailable.
     */
    private void refreshProfiles() {
        try {
            // Saves made during the scan, or after it failed, issue no bridge command.
            if (!scanned.isDone() || !available) {
                return;
            }
            JsonElement result = command("snout.spring.refreshProfiles", new JsonObject(), 600);
            apply(result.getAsJsonObject().getAsJsonObject("diagnostics"));
            revalidateDocuments();
        } catch (Exception e) {
            log.println("snout-engine: Spring profiles failed: " + SnoutEngine.describe(e));
        }
    }

    /**
     * Schedules an immediate validation of each open properties file, since changed profiles can
     * change their diagnostics.
     */
    private void revalidateDocuments() {
        for (String path : documents.keySet()) {
            validate(uris.getOrDefault(path, path), 0);
        }
    }

    /** Runs a Spring command once the server is ready and the first scan is done. */
    JsonElement request(String command, JsonObject params) throws Exception {
        // Waits up to 30 minutes for the proxy and then up to 30 more for the scan; either timeout
        // throws.
        proxy.ready().get(30, TimeUnit.MINUTES);
        scanned.get(30, TimeUnit.MINUTES);
        if (!available) {
            // -32603 is the JSON-RPC internal error code.
            throw new Engine.RequestError(-32603, "Spring support is not loaded");
        }
        return command(command, params, 600);
    }

    /**
     * Sees an editor message before the proxy forwards it. Returns true when
     * the message is handled here (properties files) and must not be forwarded.
     */
    boolean fromApp(JsonObject message) {
        // Responses from the editor carry no method and pass through untouched.
        String method = message.has("method") ? message.get("method").getAsString() : null;
        if (method == null) {
            return false;
        }
        JsonObject params = message.has("params") && message.get("params").isJsonObject()
                ? message.getAsJsonObject("params") : new JsonObject();
        String uri = uri(params);
        // Properties files return here, so the Java and watched-file checks below never see them.
        if (uri != null && isPropertiesFile(uri)) {
            return propertiesMessage(method, message, params, uri);
        }
        if (uri != null && uri.endsWith(".java")) {
            switch (method) {
                // Java edits only mark the URI for a debounced update; they are still forwarded to
                // jdtls.
                case "textDocument/didOpen", "textDocument/didChange", "textDocument/didSave" -> touch(uri);
                case "textDocument/codeAction", "textDocument/inlayHint" -> {
                    // Only requests with an id are tracked. While unavailable, nothing is recorded
                    // and jdtls's reply passes through unchanged.
                    if (message.has("id") && available) {
                        JsonObject pending = new JsonObject();
                        pending.addProperty("method", method);
                        pending.add("params", params);
                        pendingRequests.put(message.get("id").toString(), pending);
                    }
                }
                default -> {
                }
            }
        }
        // Watched Java or XML changes are marked too, and the message is still forwarded, since
        // the method returns false.
        if ("workspace/didChangeWatchedFiles".equals(method) && params.has("changes")) {
            for (JsonElement c : params.getAsJsonArray("changes")) {
                String changed = c.getAsJsonObject().get("uri").getAsString();
                if (changed.endsWith(".java") || changed.endsWith(".xml")) {
                    touch(changed);
                }
            }
        }
        return false;
    }

    /**
     * Returns textDocument.uri, or null when it is absent or textDocument is not an object.
     */
    private static String uri(JsonObject params) {
        JsonElement doc = params.get("textDocument");
        return doc != null && doc.isJsonObject() && doc.getAsJsonObject().has("uri")
                ? doc.getAsJsonObject().get("uri").getAsString() : null;
    }

    /**
     * Each call cancels the pending flush and schedules a new one 400 ms out, so edits at 0, 100
     * and 300 ms lead to a single batch at 700 ms holding all three URIs.
     */
    private void touch(String uri) {
        if (!available) {
            return;
        }
        synchronized (dirty) {
            dirty.add(uri);
            if (flush != null) {
                flush.cancel(false);
            }
            flush = timer.schedule(this::flush, 400, TimeUnit.MILLISECONDS);
        }
    }

    /** Queues a synthetic change so the Spring model is updated after a Scala compile. */
    void scalaCompiled() {
        // touch ignores the extension, so this fixed .scala URI joins the batch like any Java
        // file.
        touch("file:///snout-scala-bridge.scala");
    }

    /**
     * The set is copied and cleared under the lock, so touch can keep collecting while the bridge
     * call runs.
     */
    private void flush() {
        Set<String> batch;
        synchronized (dirty) {
            batch = new LinkedHashSet<>(dirty);
            dirty.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        pool.submit(() -> {
            try {
                // A batch flushed during the scan waits here on the pool instead of being lost.
                scanned.get(30, TimeUnit.MINUTES);
                if (!available) {
                    return;
                }
                JsonObject params = new JsonObject();
                JsonArray list = new JsonArray();
                batch.forEach(list::add);
                params.add("uris", list);
                JsonElement result = command("snout.spring.update", params, 600);
                apply(result.getAsJsonObject().getAsJsonObject("diagnostics"));
            } catch (Exception e) {
                log.println("snout-engine: Spring update failed: " + SnoutEngine.describe(e));
            }
        });
    }

    /** Stores the Spring diagnostics per file and republishes each file merged with jdtls's. */
    private void apply(JsonObject diagnostics) {
        // Keys are URIs from the bridge. putIfAbsent keeps a URI already seen from the editor or
        // jdtls, so publish keeps that spelling.
        if (diagnostics == null) {
            return;
        }
        for (var e : diagnostics.entrySet()) {
            String path = key(e.getKey());
            uris.putIfAbsent(path, e.getKey());
            JsonArray d = e.getValue().getAsJsonArray();
            // An empty array still leads to a publish, which clears the file's Spring diagnostics
            // on the client while keeping jdtls's.
            if (d.isEmpty()) {
                springDiagnostics.remove(path);
            } else {
                springDiagnostics.put(path, d);
            }
            publish(path);
        }
    }

    /**
     * Sends jdtls's diagnostics, then Spring's, replacing what the client shows. With neither
     * stored, it sends an empty list, which clears the file.
     */
    private void publish(String path) {
        JsonArray all = new JsonArray();
        JsonArray own = jdtlsDiagnostics.get(path);
        if (own != null) {
            all.addAll(own);
        }
        JsonArray spring = springDiagnostics.get(path);
        if (spring != null) {
            all.addAll(spring);
        }
        JsonObject params = new JsonObject();
        params.addProperty("uri", uris.getOrDefault(path, path));
        params.add("diagnostics", all);
        toApp.accept(Rpc.notification("textDocument/publishDiagnostics", params));
    }

    /** jdtls's diagnostics with the Spring ones folded into the same publish. */
    JsonObject jdtlsDiagnostics(JsonObject message) {
        // Records jdtls's diagnostics even when there are no Spring ones, so a later apply can
        // merge with them.
        JsonObject params = message.getAsJsonObject("params");
        String uri = params.get("uri").getAsString();
        String path = key(uri);
        uris.put(path, uri);
        JsonArray own = params.has("diagnostics") ? params.getAsJsonArray("diagnostics") : new JsonArray();
        jdtlsDiagnostics.put(path, own);
        JsonArray spring = springDiagnostics.get(path);
        // In the common case the original message goes out unchanged. Otherwise a deep copy is
        // altered, so the incoming message is left as it was.
        if (spring == null || spring.isEmpty()) {
            return message;
        }
        JsonObject copy = message.deepCopy();
        JsonArray all = new JsonArray();
        all.addAll(own);
        all.addAll(spring);
        copy.getAsJsonObject("params").add("diagnostics", all);
        return copy;
    }

    /**
     * Intercepts a jdtls response to a request this class piggybacked a Spring
     * part on, merging the results. Returns true when it answered.
     */
    boolean jdtlsResponse(JsonObject message) {
        // Most jdtls messages leave here. remove consumes the entry, so each id is merged at most
        // once.
        if (pendingRequests.isEmpty() || !message.has("id")) {
            return false;
        }
        JsonObject pending = pendingRequests.remove(message.get("id").toString());
        if (pending == null) {
            return false;
        }
        String method = pending.get("method").getAsString();
        JsonObject params = pending.getAsJsonObject("params");
        if ("textDocument/codeAction".equals(method)) {
            // The fixes come from stored diagnostics, with no bridge call, so this path answers
            // synchronously.
            JsonArray fixes = codeActions(params);
            // When jdtls sent an error, or there are no Spring fixes, the reply is forwarded as
            // is. A non-array result counts as empty, and Spring fixes are listed first.
            if (!fixes.isEmpty() && !message.has("error")) {
                JsonObject copy = message.deepCopy();
                JsonArray result = copy.has("result") && copy.get("result").isJsonArray()
                        ? copy.getAsJsonArray("result") : new JsonArray();
                JsonArray merged = new JsonArray();
                merged.addAll(fixes);
                merged.addAll(result);
                copy.add("result", merged);
                copy.remove("error");
                toApp.accept(copy);
                return true;
            }
            return false;
        }
        if ("textDocument/inlayHint".equals(method)) {
            // Hints need a bridge call, so the reply is sent later from the pool, and returning
            // true stops the proxy forwarding it now. On failure or an empty hint list, jdtls's
            // answer goes out unchanged, with Spring hints after jdtls's.
            pool.submit(() -> {
                JsonObject copy = message.deepCopy();
                try {
                    JsonObject p = new JsonObject();
                    p.addProperty("uri", uri(params));
                    p.add("range", params.get("range"));
                    JsonElement hints = command("snout.spring.inlayHints", p, 30);
                    if (hints != null && hints.isJsonArray() && !hints.getAsJsonArray().isEmpty()) {
                        JsonArray merged = new JsonArray();
                        if (copy.has("result") && copy.get("result").isJsonArray()) {
                            merged.addAll(copy.getAsJsonArray("result"));
                        }
                        merged.addAll(hints.getAsJsonArray());
                        copy.add("result", merged);
                        copy.remove("error");
                    }
                } catch (Exception ignored) {
                    // Forwarding jdtls's own answer is still right.
                }
                toApp.accept(copy);
            });
            return true;
        }
        return false;
    }

    private JsonArray codeActions(JsonObject params) {
        JsonArray out = new JsonArray();
        String uri = uri(params);
        JsonArray spring = uri == null ? null : springDiagnostics.get(key(uri));
        if (spring == null) {
            return out;
        }
        JsonObject range = params.getAsJsonObject("range");
        int from = range.getAsJsonObject("start").get("line").getAsInt();
        int to = range.getAsJsonObject("end").get("line").getAsInt();
        for (JsonElement e : spring) {
            JsonObject d = e.getAsJsonObject();
            int line = d.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt();
            if (line < from || line > to || !d.has("data")) {
                continue;
            }
            for (JsonElement f : d.getAsJsonObject("data").getAsJsonArray("fixes")) {
                JsonObject fix = f.getAsJsonObject();
                JsonObject action = new JsonObject();
                action.addProperty("title", fix.get("title").getAsString());
                action.addProperty("kind", "quickfix");
                JsonArray diagnostics = new JsonArray();
                diagnostics.add(d);
                action.add("diagnostics", diagnostics);
                JsonObject edit = new JsonObject();
                JsonObject changes = new JsonObject();
                changes.add(uri, fix.get("edits"));
                edit.add("changes", changes);
                action.add("edit", edit);
                out.add(action);
            }
        }
        return out;
    }

    /** Properties files never reach jdtls; their requests are answered here. */
    private boolean propertiesMessage(String method, JsonObject message, JsonObject params, String uri) {
        // Every branch returns true, so no properties message reaches jdtls. Requests not handled
        // below get a null result, so the client is never left waiting.
        String path = key(uri);
        JsonElement id = message.get("id");
        switch (method) {
            case "textDocument/didOpen" -> {
                uris.put(path, uri);
                documents.put(path, params.getAsJsonObject("textDocument").get("text").getAsString());
                validate(uri, 0);
            }
            case "textDocument/didChange" -> {
                // Changes apply in order to the stored text, starting from "" if the file was
                // never opened.
                String text = documents.getOrDefault(path, "");
                for (JsonElement c : params.getAsJsonArray("contentChanges")) {
                    text = applyChange(text, c.getAsJsonObject());
                }
                documents.put(path, text);
                // The 300 ms delay collapses a burst of typing into one validation.
                validate(uri, 300);
            }
            case "textDocument/didClose" -> {
                documents.remove(path);
                springDiagnostics.remove(path);
                // Publishing after the removal also resends any jdtls diagnostics stored for the
                // path.
                publish(path);
            }
            // A saved properties file may change the profiles.
            case "textDocument/didSave" -> pool.submit(this::refreshProfiles);
            case "textDocument/completion", "textDocument/hover", "textDocument/definition" -> {
                // Notifications carry no id and get no answer.
                if (id == null) {
                    break;
                }
                String action = switch (method) {
                    case "textDocument/completion" -> "complete";
                    case "textDocument/hover" -> "hover";
                    default -> "definition";
                };
                // Answered off the caller's thread, since answer waits for the scan and then for
                // the bridge.
                pool.submit(() -> answer(id, action, uri, params));
            }
            default -> {
                if (id != null) {
                    toApp.accept(Rpc.result(id, JsonNull.INSTANCE));
                }
            }
        }
        return true;
    }

    private void answer(JsonElement id, String action, String uri, JsonObject params) {
        try {
            scanned.get(30, TimeUnit.MINUTES);
            // The text is read when the answer runs, so edits that arrived in the meantime are
            // included.
            String text = documents.get(key(uri));
            // A closed file or missing Spring support gets a null result, not an error.
            if (!available || text == null) {
                toApp.accept(Rpc.result(id, JsonNull.INSTANCE));
                return;
            }
            JsonObject p = new JsonObject();
            p.addProperty("action", action);
            p.addProperty("uri", uri);
            p.addProperty("text", text);
            JsonObject position = params.getAsJsonObject("position");
            p.add("line", position.get("line"));
            p.add("character", position.get("character"));
            JsonElement result = command("snout.spring.properties", p, 120);
            toApp.accept(Rpc.result(id, result == null ? JsonNull.INSTANCE : result));
        } catch (Exception e) {
            // Any failure, a timeout included, becomes a -32603 error naming the action.
            toApp.accept(Rpc.error(id, -32603,
                    "Spring properties " + action + " failed: " + SnoutEngine.describe(e)));
        }
    }

    /**
     * The timer only waits out the delay and then queues the work on the pool. Cancelling a
     * previous run stops it only while it is still waiting, not once it is on the pool.
     */
    private void validate(String uri, int delayMillis) {
        String path = key(uri);
        ScheduledFuture<?> previous = validations.get(path);
        if (previous != null) {
            previous.cancel(false);
        }
        validations.put(path, timer.schedule(() -> pool.submit(() -> {
            try {
                // Runs before the scan ends do nothing; start's finally block validates every open
                // file afterwards.
                if (!scanned.isDone() || !available) {
                    return;
                }
                String text = documents.get(path);
                if (text == null) {
                    return;
                }
                JsonObject p = new JsonObject();
                p.addProperty("action", "validate");
                p.addProperty("uri", uri);
                p.addProperty("text", text);
                JsonElement result = command("snout.spring.properties", p, 120);
                // Stored only while the file is still open, so a close during the call is not
                // undone by late diagnostics. A non-array result keeps the old diagnostics.
                if (result != null && result.isJsonArray() && documents.containsKey(path)) {
                    springDiagnostics.put(path, result.getAsJsonArray());
                    publish(path);
                }
            } catch (Exception e) {
                log.println("snout-engine: validating " + uri + " failed: " + SnoutEngine.describe(e));
            }
        }), delayMillis, TimeUnit.MILLISECONDS));
    }

    /**
     * A change without a range, or with a null one, replaces the whole text. For "a=1\nb=2" with
     * range (1,2) to (1,3) and text "9", the start offset is 6 and the end is 7, giving
     * "a=1\nb=9". Math.max turns a reversed range into a pure insertion.
     */
    static String applyChange(String text, JsonObject change) {
        String newText = change.get("text").getAsString();
        if (!change.has("range") || change.get("range").isJsonNull()) {
            return newText;
        }
        JsonObject range = change.getAsJsonObject("range");
        int start = offset(text, range.getAsJsonObject("start"));
        int end = offset(text, range.getAsJsonObject("end"));
        return text.substring(0, start) + newText + text.substring(Math.max(start, end));
    }

    /**
     * Counts '\n' to reach the line, then adds character in Java chars. A line past the end gives
     * the text length, and a character past the line end is clamped to just before its newline.
     */
    private static int offset(String text, JsonObject position) {
        int line = position.get("line").getAsInt();
        int character = position.get("character").getAsInt();
        int offset = 0;
        for (int l = 0; l < line; l++) {
            int nl = text.indexOf('\n', offset);
            if (nl < 0) {
                return text.length();
            }
            offset = nl + 1;
        }
        int lineEnd = text.indexOf('\n', offset);
        if (lineEnd < 0) {
            lineEnd = text.length();
        }
        return Math.min(offset + character, lineEnd);
    }
}
