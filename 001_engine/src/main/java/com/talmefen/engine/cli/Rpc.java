package com.talmefen.engine.cli;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The LSP base protocol: messages framed by a {@code Content-Length} header, with UTF-8 JSON
 * bodies, and the JSON-RPC messages the engine builds.
 */
final class Rpc {

    private Rpc() {
    }

    /**
     * Reads one message, and not a byte past it, since the same stream carries the next one.
     * A stream that ends before a message starts throws {@link EOFException}.
     */
    static JsonObject read(InputStream in) throws IOException {
        // -1 means no Content-Length has been seen yet. Until one has, a blank line does not end
        // the headers.
        int length = -1;
        boolean started = false;
        while (true) {
            String line = headerLine(in, started);
            // After the first line, even a blank one, an end of stream is an IOException rather
            // than EOF.
            started = true;
            if (line.isEmpty()) {
                if (length >= 0) break;
                continue; // blank lines before the headers are skipped
            }
            int colon = line.indexOf(':');
            // Other headers, such as Content-Type, are ignored.
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
                try {
                    // Header names match in any case. A later Content-Length replaces an earlier
                    // one.
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("bad header: " + line);
                }
            }
        }
        // The length counts bytes, not characters. readNBytes takes exactly that many, so the next
        // message stays in the stream.
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new IOException("the stream ended inside a message");
        }
        try {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            // An array, a primitive or JSON null is refused.
            if (!json.isJsonObject()) throw new IOException("not a JSON object: " + json);
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IOException("bad message: " + e.getMessage(), e);
        }
    }

    /** One header line without its line end; an end of stream before any byte of a message is EOF. */
    private static String headerLine(InputStream in, boolean started) throws IOException {
        // Read byte by byte, so no byte past the line end is taken from the stream.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                if (!started && line.size() == 0) throw new EOFException();
                throw new IOException("the stream ended inside a header");
            }
            if (b == '\n') break;
            line.write(b);
        }
        String text = line.toString(StandardCharsets.US_ASCII);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** Writes and flushes one message; JSON nulls are kept, since {@code "result": null} is meant. */
    static void write(OutputStream out, JsonObject msg) throws IOException {
        // The header counts UTF-8 bytes: {"a":"é"} is 9 characters but 10 bytes.
        byte[] body = msg.toString().getBytes(StandardCharsets.UTF_8);
        // The header line ends in CRLF and is followed by a blank CRLF line, as the base protocol
        // frames it.
        out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static JsonObject request(JsonElement id, String method, JsonElement params) {
        JsonObject msg = notification(method, params);
        // The id is added after method and params, so it comes last in the text.
        msg.add("id", id);
        return msg;
    }

    static JsonObject notification(String method, JsonElement params) {
        JsonObject msg = message();
        msg.addProperty("method", method);
        msg.add("params", params);
        return msg;
    }

    static JsonObject result(JsonElement id, JsonElement result) {
        JsonObject msg = message();
        msg.add("id", id);
        msg.add("result", result);
        return msg;
    }

    /**
     * The error carries only a code and a message, with no data.
     */
    static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject msg = message();
        msg.add("id", id);
        msg.add("error", error);
        return msg;
    }

    private static JsonObject message() {
        JsonObject msg = new JsonObject();
        msg.add("jsonrpc", new JsonPrimitive("2.0"));
        return msg;
    }
}
