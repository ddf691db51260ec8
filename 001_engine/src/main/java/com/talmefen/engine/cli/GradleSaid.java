package com.talmefen.engine.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The words Gradle put on a failure, taken from its output.
 *
 * <p>Extraction keys on Gradle's own markers
 * ({@code * What went wrong:}, the {@code > } causes it quotes under a
 * title) rather than on any message shape.
 */
final class GradleSaid extends RuntimeException {
    private static final long serialVersionUID = 1L;

    static final String PREFIX = "Gradle: ";

    GradleSaid(String said, Throwable cause) {
        super(PREFIX + said, cause);
    }

    /** What Gradle says went wrong, when it says it at all. */
    static String whatWentWrong(String output) {
        // The last marker is used, so when output holds several failure reports the latest wins.
        int at = output.lastIndexOf("* What went wrong:");
        if (at < 0) {
            return null;
        }
        String rest = output.substring(at + "* What went wrong:".length());
        // The section ends at the next line opening with "* ", such as "* Try:"; with none it runs
        // to the end of the output.
        int end = rest.indexOf("\n* ");
        String text = (end < 0 ? rest : rest.substring(0, end)).strip();
        return text.isEmpty() ? null : text;
    }

    /**
     * The deepest named cause in what Gradle said. Causes are quoted like
     * this:
     *
     * <pre>
     * A problem occurred evaluating root project 'app'.
     * &gt; Could not compile build file '/…/build.gradle'.
     *    &gt; startup failed:
     *   Build file '/…/build.gradle': 16: ...
     * </pre>
     *
     * The most indented {@code >} line is taken as the deepest cause and
     * passed through {@link #saying}; without any, the first line is.
     */
    static String deepest(String said) {
        String[] lines = said.split("\n");
        String best = null;
        int at = 0;
        // Starts at -1 so even a ">" at column 0 is taken; ties keep the earliest line, since only
        // a strictly deeper indent replaces it.
        int depth = -1;
        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].strip();
            if (trimmed.startsWith(">")) {
                int indent = lines[i].indexOf('>');
                if (indent > depth) {
                    depth = indent;
                    best = trimmed.substring(1).strip();
                    at = i;
                }
            }
        }
        // An input with no ">" lines falls back to its first line, which may be empty.
        return best != null ? saying(lines, at, best) : saying(lines, 0, lines[0].strip());
    }

    /** Lines that lead with the script Gradle was running: said with its file name only. */
    private static final Pattern SCRIPT_FILE = Pattern.compile(
            "(?:build|settings|script) file '([^']+)': ", Pattern.CASE_INSENSITIVE);

    /**
     * Errors from a script block arrive in two lines — an opening context
     * ending in a colon and the message underneath. The opening context is
     * said only when nothing follows before the next cause.
     */
    static String saying(String[] lines, int at, String first) {
        if (!first.endsWith(":")) {
            return first;
        }
        for (int i = at + 1; i < lines.length; i++) {
            String line = lines[i].strip();
            if (line.startsWith(">")) {
                break;
            }
            if (!line.isEmpty()) {
                Matcher m = SCRIPT_FILE.matcher(line);
                // Example: "Build file '/x/app/build.gradle': 16: unexpected token" becomes
                // "build.gradle:16: unexpected token".
                return m.lookingAt()
                    ? new File(m.group(1)).getName() + ":" + line.substring(m.end())
                    : line;
            }
        }
        return first;
    }

    /**
     * Keeps the most recent text a process wrote, for later interpretation —
     * the words Gradle puts on a failure land at the end of its output,
     * exactly where a head-trimmed buffer drops them first.
     */
    static final class Tail extends OutputStream {
        private static final int LIMIT = 64 * 1024;

        private final OutputStream next;
        private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

        Tail(OutputStream next) {
            this.next = next;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (next != null) {
                next.write(b, off, len);
            }
            kept.write(b, off, len);
            // Trimming waits until twice the limit and then keeps the last 64 KiB, so the array
            // copy happens once per 64 KiB written instead of on every write. A trim may split a
            // multi-byte UTF-8 character at the front.
            if (kept.size() > LIMIT * 2) {
                byte[] all = kept.toByteArray();
                kept.reset();
                kept.write(all, all.length - LIMIT, LIMIT);
            }
        }

        @Override
        public void flush() throws IOException {
            // Not synchronized: it only forwards to the next stream and never touches the kept
            // buffer.
            if (next != null) {
                next.flush();
            }
        }

        synchronized String text() {
            return kept.toString(StandardCharsets.UTF_8);
        }
    }
}
