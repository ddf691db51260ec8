/*
 * Writes a one-class Maven project whose main prints "hello " followed by its arguments joined
 * with commas, then exits with the argument count. The engine's lsp is started once for the class
 * and waits for ServiceReady, and the run configuration of kind main is kept. Both tests send that
 * configuration to snout/run. One passes two arguments, then checks the streamed stdout line and
 * an exit code of 2, reported as failed. The other runs in debug mode: Dap connects to the port
 * given in snout/debugReady, attaches, continues the main thread, and the test expects exit code
 * 0. lsp and config are shared by both tests and released in stop.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A main class launched through {@code lsp}: run with its output streamed, and debugged over java-debug. */
class LaunchTest {

    @TempDir
    static Path dir;

    private static LspClient lsp;
    /**
     * Stays null if no configuration has kind main; if several do, the last one is kept.
     */
    private static JsonObject config;

    @BeforeAll
    static void start() throws Exception {
        Path project = dir.resolve("hello");
        write(project.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0"
                + "</modelVersion><groupId>demo</groupId><artifactId>hello</artifactId><version>1</version><properties>"
                + "<maven.compiler.release>17</maven.compiler.release></properties></project>");
        // The exit code equals the number of arguments, so ["a","b"] gives 2 and no arguments give
        // 0.
        write(project.resolve("src/main/java/demo/Hello.java"), "package demo; public class Hello {"
                + " public static void main(String[] a) { System.out.println(\"hello \" + String.join(\",\", a));"
                + " System.exit(a.length); } }");
        lsp = LspClient.start(project, dir.resolve("cache"));
        lsp.initialize(project);
        // A generous wait, because importing the project happens before the service is ready.
        lsp.await(m -> m.toString().contains("\"type\":\"ServiceReady\""), Duration.ofMinutes(3));
        for (JsonElement c : lsp.request("snout/runConfigurations", new JsonObject()).getAsJsonObject("result")
                .getAsJsonArray("configurations")) {
            if ("main".equals(c.getAsJsonObject().get("kind").getAsString())) config = c.getAsJsonObject();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // try-with-resources kills the engine and its child processes if shutdown fails or times
        // out.
        try (LspClient client = lsp) {
            assertEquals(0, client.shutdown());
        }
    }

    @Test
    void runsTheMainClassWithItsOutputStreamed() {
        // A copy, so adding args does not change the shared config that the debug test runs
        // without arguments.
        JsonObject args = config.deepCopy();
        args.add("args", JsonParser.parseString("[\"a\",\"b\"]"));
        String runId = run(args, false).get("runId").getAsString();
        // Including the runId means only this run's output matches; the substring also relies on
        // the field order runId, stream, line.
        lsp.await(m -> m.toString().contains("\"runId\":\"" + runId + "\",\"stream\":\"stdout\",\"line\":\"hello a,b\""),
                LspClient.ANSWER);
        JsonObject finished = finished(runId);
        // A non-zero exit is reported with outcome failed.
        assertEquals("failed", finished.get("outcome").getAsString(), finished.toString());
        assertEquals(2, finished.get("exitCode").getAsInt(), finished.toString());
    }

    @Test
    void debugsTheMainClassThroughJavaDebug() throws Exception {
        String runId = run(config, true).get("runId").getAsString();
        // Both the method and this runId must match, because await also searches messages that
        // arrived earlier.
        JsonObject ready = lsp.await(m -> m.toString().contains("\"method\":\"snout/debugReady\"")
                && m.toString().contains("\"runId\":\"" + runId + "\""), LspClient.ANSWER).getAsJsonObject("params");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ready.get("dapPort").getAsInt())) {
            Dap dap = new Dap(socket);
            dap.request("initialize", JsonParser.parseString("{\"adapterID\":\"java\"}"));
            // The attach arguments are passed on exactly as the engine sent them.
            dap.request("attach", ready.get("attach"));
            // The debuggee waits at its start, so its main thread is there to be seen and continued.
            JsonObject main = null;
            // The main thread is found by its name suffix; if none has it, main stays null and the
            // next step throws.
            for (JsonElement t : dap.request("threads", new JsonObject()).getAsJsonObject("body").getAsJsonArray("threads")) {
                if (t.getAsJsonObject().get("name").getAsString().endsWith("[main]")) main = t.getAsJsonObject();
            }
            JsonObject thread = new JsonObject();
            thread.add("threadId", main.get("id"));
            dap.request("continue", thread);
            // With no arguments, the printed line is "hello " with a trailing space.
            lsp.await(m -> m.toString().contains("\"runId\":\"" + runId + "\",\"stream\":\"stdout\",\"line\":\"hello \""),
                    LspClient.ANSWER);
            dap.request("disconnect", new JsonObject());
        }
        // Zero arguments give exit code 0, and await finds the taskFinished notification even if
        // it came before the disconnect.
        assertEquals(0, finished(runId).get("exitCode").getAsInt());
    }

    /**
     * Turns an IOException into an AssertionError, so callers declare no checked exception; the
     * answer must carry a result, not an error.
     */
    private static JsonObject run(JsonObject config, boolean debug) {
        JsonObject params = new JsonObject();
        params.add("config", config);
        params.addProperty("debug", debug);
        try {
            JsonObject answer = lsp.request("snout/run", params);
            assertTrue(answer.has("result"), answer.toString());
            return answer.getAsJsonObject("result");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The && skips reading params on messages that are not taskFinished.
     */
    private static JsonObject finished(String runId) {
        return lsp.await(m -> m.toString().contains("\"method\":\"snout/taskFinished\"")
                && runId.equals(m.getAsJsonObject("params").get("runId").getAsString()), LspClient.ANSWER)
                .getAsJsonObject("params");
    }

    /** A debug adapter client: requests in order, each answered before the next; events are skipped. */
    private static final class Dap {
        /**
         * Buffered, because read() takes the headers one byte at a time.
         */
        private final InputStream in;
        private final OutputStream out;
        /**
         * Pre-incremented in request, so the first request has seq 1.
         */
        private int seq;

        Dap(Socket socket) throws IOException {
            // Any read that blocks longer than ANSWER throws, instead of hanging the test.
            socket.setSoTimeout((int) LspClient.ANSWER.toMillis());
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /** Sends a request and returns its response, which must be a success. */
        JsonObject request(String command, JsonElement arguments) throws IOException {
            JsonObject request = new JsonObject();
            request.addProperty("seq", ++seq);
            request.addProperty("type", "request");
            request.addProperty("command", command);
            request.add("arguments", arguments);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // The header counts UTF-8 bytes, not characters, and ends with a blank line.
            out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            while (true) {
                JsonObject message = read();
                // Events, and responses to other seq values, are read and dropped until the
                // matching response arrives.
                if ("response".equals(message.get("type").getAsString()) && message.get("request_seq").getAsInt() == seq) {
                    assertTrue(message.get("success").getAsBoolean(), message.toString());
                    return message;
                }
            }
        }

        private JsonObject read() throws IOException {
            int length = -1;
            StringBuilder line = new StringBuilder();
            // The loop ends only on a newline that closes a blank line after a length was found.
            // For "Content-Length: 42\r\n\r\n", the first line sets length to 42, then the line
            // "\r" counts as blank, so the loop stops.
            for (int c; (c = in.read()) != '\n' || !line.toString().isBlank() || length < 0; ) {
                // -1 means the stream ended before the headers were complete.
                if (c < 0) {
                    throw new IOException("the debug adapter closed the connection");
                }
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.toString().toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:"; trim removes the trailing \r.
                    length = Integer.parseInt(line.substring(15).trim());
                }
                line.setLength(0);
            }
            // readNBytes blocks until length bytes have been read or the stream ends.
            return JsonParser.parseString(new String(in.readNBytes(length), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
