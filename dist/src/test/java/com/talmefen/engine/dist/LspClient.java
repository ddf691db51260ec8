package com.talmefen.engine.dist;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * An editor's side of {@code snout-engine lsp}: starts the installed engine on a project and
 * speaks LSP with it over stdio. Every message the engine sends is kept, so a test can wait for
 * one that arrived earlier or is still to come.
 */
final class LspClient implements AutoCloseable {

    /** How long a request may take to be answered. */
    static final Duration ANSWER = Duration.ofMinutes(2);

    private final Process process;
    /**
     * Named `in` because it is the engine's standard input.
     */
    private final OutputStream in;
    private final Path log;
    private final List<JsonObject> received = new ArrayList<>();
    private int ids;

    private LspClient(Process process, Path log) {
        this.process = process;
        this.in = process.getOutputStream();
        this.log = log;
        // A daemon thread, so a reader left blocked never keeps the test JVM alive.
        Thread reader = new Thread(this::read, "lsp-client");
        reader.setDaemon(true);
        reader.start();
    }

    /** The install the build assembled. */
    static Path install() {
        // The default is relative, so it resolves against the working directory the tests run in.
        return Path.of(System.getProperty("snout.install", "target/snout-engine")).toAbsolutePath();
    }

    /**
     * Starts {@code bin/snout-engine lsp <project> --cache-dir <cacheDir>} with the given options, on
     * this JVM's Java; the engine's log goes to {@code <cacheDir>/engine.log}.
     */
    static LspClient start(Path project, Path cacheDir, String... options) throws IOException {
        Files.createDirectories(cacheDir);
        List<String> command = new ArrayList<>(List.of(install().resolve("bin/snout-engine").toString(),
                "lsp", project.toString(), "--cache-dir", cacheDir.toString()));
        command.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Path log = cacheDir.resolve("engine.log");
        // Only stderr goes to the log; stdout carries the LSP messages that `read` parses.
        builder.redirectError(log.toFile());
        return new LspClient(builder.start(), log);
    }

    /** Sends initialize for the root, waits for its answer and sends initialized; returns the answer. */
    JsonObject initialize(Path root) throws IOException {
        JsonObject params = new JsonObject();
        params.add("processId", JsonNull.INSTANCE);
        params.addProperty("rootUri", root.toUri().toString());
        params.add("capabilities", new JsonObject());
        JsonObject answer = request("initialize", params);
        // `initialized` must follow the answer to `initialize`, as LSP orders them.
        notify("initialized", new JsonObject());
        return answer;
    }

    /** Sends a request and returns the whole answer, result or error. */
    JsonObject request(String method, JsonElement params) throws IOException {
        int id;
        // Ids start at 1 and are unique even when requests come from several threads.
        synchronized (this) {
            id = ++ids;
        }
        JsonObject message = message(method, params);
        message.addProperty("id", id);
        send(message);
        // A request from the engine also carries an id, so messages with a method are excluded.
        return await(m -> !m.has("method") && m.has("id") && m.get("id").getAsInt() == id, ANSWER);
    }

    void notify(String method, JsonElement params) throws IOException {
        send(message(method, params));
    }

    /** The first message from the engine, received or yet to come, that matches; fails after the timeout. */
    synchronized JsonObject await(Predicate<JsonObject> matches, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        for (int seen = 0; ; ) {
            for (; seen < received.size(); seen++) {
                if (matches.test(received.get(seen))) {
                    return received.get(seen);
                }
            }
            long left = end - System.nanoTime();
            // Once the engine has exited and every received message has been checked, nothing more
            // can come, so this fails without waiting out the timeout.
            if (left <= 0 || !process.isAlive() && seen == received.size()) {
                throw new AssertionError("no such message from the engine (" + (process.isAlive() ? "timed out"
                        : "it exited") + "); its log:\n" + log());
            }
            try {
                // At least 1 ms, because wait(0) would wait with no limit. At most one second, so
                // the process's death is noticed even without a notify.
                wait(Math.max(1, Math.min(TimeUnit.NANOSECONDS.toMillis(left), 1000)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Sends shutdown and exit, and returns the engine's exit code. */
    int shutdown() throws IOException, InterruptedException {
        request("shutdown", JsonNull.INSTANCE);
        notify("exit", JsonNull.INSTANCE);
        if (!process.waitFor(1, TimeUnit.MINUTES)) {
            throw new AssertionError("the engine did not exit; its log:\n" + log());
        }
        return process.exitValue();
    }

    /** The engine's log so far. */
    String log() {
        try {
            return Files.readString(log);
        } catch (IOException e) {
            return "(no log: " + e + ")";
        }
    }

    /** Ends the engine and jdtls if they are still running. */
    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            // Descendants are listed while the engine still lives; once it ends, its children no
            // longer show up under it.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    static String method(JsonObject message) {
        return message.has("method") ? message.get("method").getAsString() : null;
    }

    static JsonObject params(JsonObject message) {
        return message.getAsJsonObject("params");
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static JsonObject message(String method, JsonElement params) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add("params", params);
        return message;
    }

    private void send(JsonObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        // Locking the stream keeps the header and body of concurrent messages from interleaving.
        synchronized (in) {
            in.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            in.write(body);
            in.flush();
        }
    }

    private void read() {
        try (InputStream out = new BufferedInputStream(process.getInputStream())) {
            while (true) {
                int length = -1;
                StringBuilder line = new StringBuilder();
                while (true) {
                    int c = out.read();
                    if (c < 0) {
                        return;
                    }
                    if (c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    // `trim` drops the "\r" of "\r\n" line ends.
                    String header = line.toString().trim();
                    line.setLength(0);
                    // A blank line before any Content-Length is skipped rather than ending the
                    // header.
                    if (header.isEmpty() && length >= 0) {
                        break;
                    }
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring("content-length:".length()).trim());
                    }
                }
                // Content-Length counts bytes, so the body is read as bytes before decoding it as
                // UTF-8.
                byte[] body = out.readNBytes(length);
                JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (this) {
                    received.add(message);
                    notifyAll();
                }
            }
        } catch (IOException | RuntimeException e) {
            // The engine closed its output; await reports what is missing.
        } finally {
            // Wakes waiting awaits so they recheck at once instead of after their one-second wait.
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
