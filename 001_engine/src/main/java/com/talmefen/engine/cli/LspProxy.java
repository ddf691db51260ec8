package com.talmefen.engine.cli;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sits between the app and jdtls and forwards JSON-RPC in both directions. Messages meant for
 * snout go to the engine instead, responses to the engine's own requests complete them, and
 * diagnostics pass through the engine (and Spring support, when attached) on the way to the app.
 */
final class LspProxy implements Engine.Jdtls {

    private final InputStream appIn;
    private final BufferedOutputStream appOut;
    private final Process jdtls;
    private final OutputStream jdtlsIn;
    private final PrintStream log;
    private final long jdtlsStarted = System.nanoTime();

    /**
     * Keyed by the "snout-N" ids of the engine's own requests. An entry leaves when its response
     * arrives or its write fails, and whatever is left fails once jdtls exits.
     */
    private final Map<String, CompletableFuture<JsonElement>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /// Completed once the app has sent jdtls the `initialized` notification; the engine's own
    /// requests wait for it before they are written.
    private final CompletableFuture<Void> initialized = new CompletableFuture<>();

    private Engine         engine;
    private volatile SpringSupport spring;

    LspProxy(InputStream appIn, OutputStream appOut, Process jdtls, PrintStream log) {
        this.appIn = new BufferedInputStream(appIn);
        // An already buffered stream is kept as it is, so write() locks the very object that other
        // writers to it lock.
        this.appOut = appOut instanceof BufferedOutputStream b ? b
                : new BufferedOutputStream(appOut);
        this.jdtls = jdtls;
        this.jdtlsIn = new BufferedOutputStream(jdtls.getOutputStream());
        this.log = log;
    }

    void attach(Engine engine) {
        this.engine = engine;
    }

    void attach(SpringSupport spring) {
        this.spring = spring;
    }

    /**
     * Runs both directions, returns the exit code when jdtls exits.
     */
    int run() throws InterruptedException {
        var t = new Thread(this::pumpJdtls, "jdtls-to-app");
        t.setDaemon(true);
        t.start();
        // The app's messages on a thread of their own; writes to jdtls are synchronized, so
        // messages from different threads never interleave.
        var app = new Thread(this::pumpApp, "app-to-jdtls");
        app.setDaemon(true);
        app.start();
        int exit = jdtls.waitFor();
        // Gives the jdtls reader up to two seconds to pass on what jdtls wrote before exiting.
        t.join(2000);
        var gone = new IOException("jdtls exited");
        // Fails the requests still waiting, so that no caller waits forever on a process that is
        // gone.
        pending.values().forEach(f -> f.completeExceptionally(gone));
        return exit;
    }

    private void pumpApp() {
        try {
            while (true) {
                var msg = Rpc.read(appIn);
                var method = msg.has("method") ? msg.get("method").getAsString() : null;
                // Messages for snout go to the engine only and never reach jdtls.
                if (method != null && method.startsWith("snout/")) {
                    engine.receive(msg);
                    continue;
                }
                if ("textDocument/didOpen".equals(method)
                        || "textDocument/didClose".equals(method)) {
                    // The engine only observes these; the message still goes on to jdtls below.
                    engine.documentEvent(method, msg);
                }
                // Spring support may take a message itself instead of passing it on to jdtls.
                var s = spring;
                if (s != null && s.fromApp(msg)) {
                    continue;
                }
                toJdtls(msg);
                // Completed after the write, so engine requests queued on it follow the
                // notification in jdtls's input.
                if ("initialized".equals(method)) {
                    initialized.complete(null);
                }
            }
        } catch (EOFException e) {
            // The app's stream has closed; fall through and end jdtls with it.
        } catch (IOException | RuntimeException e) {
            log.println("snout-engine: reading from the app failed: " + SnoutEngine.describe(e));
        }
        // Closing jdtls's input asks it to end; it is stopped if it does not.
        try {
            jdtlsIn.close();
        } catch (IOException ignored) {
            // Nothing left to do; jdtls is waited for below either way.
        }
        try {
            // Ten seconds for jdtls to end on its own before it is stopped.
            if (!jdtls.waitFor(10, TimeUnit.SECONDS)) {
                log.println("snout-engine: jdtls did not end with its input; stopping it");
                Lsp.stopProcess(jdtls, 5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void toJdtls(JsonObject msg) throws IOException {
        // Locks the same object as every other writer, so whole messages never interleave.
        synchronized (jdtlsIn) {
            Rpc.write(jdtlsIn, msg);
        }
    }

    private void pumpJdtls() {
        try (InputStream in = new BufferedInputStream(jdtls.getInputStream())) {
            while (true) {
                var msg = Rpc.read(in);

                var id = msg.get("id");
                // Only a response (no method) whose id is a string starting "snout-" belongs to
                // the engine. Such a response is never passed to the app, even when nothing is
                // waiting for it any more.
                if (!msg.has("method") && id != null && id.isJsonPrimitive()
                        && id.getAsJsonPrimitive().isString()
                        && id.getAsString().startsWith("snout-")) {
                    var f = pending.remove(id.getAsString());
                    if (f != null) {
                        if (msg.has("error")) {
                            f.completeExceptionally(new IOException(msg.get("error").toString()));
                        } else {
                            // A response without a result completes with JsonNull rather than
                            // null.
                            f.complete(msg.has("result") ? msg.get("result") : JsonNull.INSTANCE);
                        }
                    }
                    continue;
                }
                // jdtls announces that it is ready with a language/status notification of type
                // ServiceReady.
                if ("language/status".equals(method(msg)) && msg.get("params").isJsonObject()) {
                    var type = msg.getAsJsonObject("params").get("type");
                    // The isDone check makes the log line, jdtlsReady and the Spring start happen
                    // once, even if jdtls repeats the status.
                    if (type != null && "ServiceReady".equals(type.getAsString())
                            && !serviceReady.isDone()) {
                        serviceReady.complete(null);
                        // Nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500 ms.
                        log.println("snout-engine: jdtls is ready, in "
                                + (System.nanoTime() - jdtlsStarted) / 1_000_000
                                + " ms (" + Lsp.sinceStart() + " ms after the engine started)");
                        engine.jdtlsReady();
                        var bootSpring = spring;
                        if (bootSpring != null) {
                            bootSpring.start();
                        }
                    }
                }
                // Spring support takes the responses that belong to it and may rewrite
                // diagnostics before they go on.
                var s = spring;
                if (s != null) {
                    // Only responses are offered to Spring support; notifications and requests
                    // from jdtls go on.
                    if (!msg.has("method") && s.jdtlsResponse(msg)) {
                        continue;
                    }
                    if ("textDocument/publishDiagnostics".equals(method(msg))
                            && msg.get("params").isJsonObject()) {
                        msg = s.jdtlsDiagnostics(msg);
                    }
                }
                // The engine may rewrite diagnostics, or drop them by returning null.
                if ("textDocument/publishDiagnostics".equals(method(msg))
                        && msg.get("params").isJsonObject()) {
                    // Runs after Spring support, so the engine sees any diagnostics it has
                    // rewritten.
                    msg = engine.diagnostics(msg);
                    if (msg == null) {
                        continue;
                    }
                }
                toApp(msg);
            }
        } catch (EOFException e) {
            // jdtls has closed its output.
        } catch (IOException | RuntimeException e) {
            log.println("snout-engine: reading from jdtls failed: " + SnoutEngine.describe(e));
        }
    }

    /// Completed when jdtls reports ServiceReady.
    private final CompletableFuture<Void> serviceReady = new CompletableFuture<>();


    private static String method(JsonObject msg) {
        return msg.has("method") ? msg.get("method").getAsString() : null;
    }

    void toApp(JsonObject msg) {
        write(appOut, msg);
    }

    /**
     * Static and locking on the stream itself, so every writer to the same stream is serialized.
     */
    static void write(BufferedOutputStream out, JsonObject msg) {
        synchronized (out) {
            try {
                Rpc.write(out, msg);
            } catch (IOException ignored) {
                // The app's stream has closed; the message is dropped.
            }
        }
    }

    @Override
    public CompletableFuture<JsonElement> request(String method, JsonElement params) {
        // The "snout-" prefix is what pumpJdtls matches to route the response back here. Ids start
        // at 1.
        var id = "snout-" + ids.incrementAndGet();
        var future = new CompletableFuture<JsonElement>();
        // Registered before anything is written, so the response cannot arrive ahead of its
        // future.
        pending.put(id, future);
        // Runs at once on this thread when the app has already sent initialized, otherwise on the
        // app thread when it does.
        initialized.thenRun(() -> {
            try {
                toJdtls(Rpc.request(new JsonPrimitive(id), method, params));
            } catch (IOException e) {
                pending.remove(id);
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<Void> ready() {
        return serviceReady;
    }
}
