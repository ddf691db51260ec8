/*
 * Checks Rpc message framing. Frames written with Rpc.write are read back one at a time from the
 * same bytes, and a read past the last frame fails with EOFException. Header names match
 * regardless of case, and unknown headers are skipped. A truncated or non-object message fails
 * with a plain IOException.
 */
package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RpcTest {

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void framesAreReadOneByOneUntilACleanEnd() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first argument becomes the id; the expected JSON below shows a result of JSON null
        // written as "result":null.
        Rpc.write(out, Rpc.result(new JsonPrimitive(7), JsonNull.INSTANCE));
        Rpc.write(out, Rpc.notification("snout/é", new JsonPrimitive(false)));
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // The null result is kept, and the byte count covers the two-byte character.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":null}", Rpc.read(in).toString());
        assertEquals("snout/é", Rpc.read(in).get("method").getAsString());
        // Both frames are consumed, so this read finds no header and must signal end of stream.
        assertThrows(EOFException.class, () -> Rpc.read(in));
    }

    @Test
    void headersAreCaseInsensitiveAndOthersIgnored() throws IOException {
        String body = "{\"id\":\"snout-1\"}";
        // The body is ASCII, so its character count equals its byte count for Content-Length.
        InputStream in = stream("content-length: " + body.length()
                + "\r\nContent-Type: application/vscode-jsonrpc; charset=utf-8\r\n\r\n" + body);
        assertEquals("snout-1", Rpc.read(in).get("id").getAsString());
    }

    @Test
    void aTruncatedOrBadMessageIsAnIoError() {
        // Ten bytes are promised but only two follow, so the body is cut short.
        assertThrows(IOException.class, () -> Rpc.read(stream("Content-Length: 10\r\n\r\n{}")));
        // The header block never ends with a blank line.
        assertThrows(IOException.class, () -> Rpc.read(stream("Content-Length: 2\r\n")));
        IOException notEof = assertThrows(IOException.class, () -> Rpc.read(stream("Content-Length: 2\r\n\r\n[]")));
        // An exact class match rules out EOFException, so a well-framed array body counts as a bad
        // message rather than an end of stream.
        assertEquals(IOException.class, notEof.getClass());
    }
}
