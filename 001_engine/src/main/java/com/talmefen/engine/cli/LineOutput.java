package com.talmefen.engine.cli;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * An output stream that hands each whole line, without its line end, to a sink. A line is
 * decoded as UTF-8 only once it is complete, so no character is cut apart.
 */
final class LineOutput extends OutputStream {

    private final Consumer<String> sink;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean closed;

    LineOutput(Consumer<String> sink) {
        this.sink = sink;
    }

    @Override
    public synchronized void write(int b) {
        // A single byte goes through the same line splitting as a block.
        write(new byte[] {(byte) b}, 0, 1);
    }

    // Synchronized: one instance may serve as both stdout and stderr of a build.
    @Override
    public synchronized void write(byte[] b, int off, int len) {
        // Only '\n' ends a line. A '\r' before it stays in the buffer until emit cuts it off, so
        // both LF and CRLF line ends work.
        for (int i = off; i < off + len; i++) {
            if (b[i] == '\n') {
                emit();
            } else {
                line.write(b[i]);
            }
        }
    }

    // flush() is left as it is: an autoflush PrintStream flushes after every print, and a partial
    // line handed on then would arrive in pieces.

    /** Hands on the last partial line, once. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (line.size() > 0) emit();
    }

    private void emit() {
        String text = line.toString(StandardCharsets.UTF_8);
        line.reset();
        // An empty line reaches the sink as an empty string.
        sink.accept(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
    }
}
