/*
 * Parses build output one line at a time into Problem records that remember file, line, column,
 * severity and message. accept removes ANSI colour codes, then tries the header patterns in a
 * fixed order. A matching header opens a Pending diagnostic and flushes any earlier one. Later
 * lines either close the diagnostic (a blank line or an END match) or are stored as detail text. A
 * caller must call finish after the last line, or the final diagnostic is never recorded.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns compiler output into structured diagnostics as it streams past.
 * One instance handles one build, so multi-line messages (carets and the lines
 * around them) stay attached to their diagnostic. Covers javac, Zinc, Kotlin
 * and Maven's compile output.
 */
final class BuildProblems {
    /** One diagnostic; the column is one-based, or 0 when unknown. */
    record Problem(String file, int line, int column, String severity, String message) {
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("file", file);
            o.addProperty("line", line);
            o.addProperty("column", column);
            o.addProperty("severity", severity);
            o.addProperty("message", message);
            return o;
        }
    }

    /** A source file path with one of the recognised JVM language extensions. */
    private static final String SOURCE = "(.+?\\.(?:java|scala|sc|kt|kts|groovy))";

    /**
     * Groups: file, line, severity word, message; there is no column, so "A.java:12: error: x"
     * gives column 0.
     */
    private static final Pattern JAVAC = Pattern.compile(
            "^" + SOURCE + ":(\\d+): (error|warning|warn|note): ?(.*)$");
    /**
     * The column group is optional; when absent, group 4 is null and start turns it into 0.
     */
    private static final Pattern ZINC = Pattern.compile(
            "^\\[(Error|Warn|Warning|Info)\\] " + SOURCE + ":(\\d+):(?:(\\d+):)? ?(.*)$");
    private static final Pattern KOTLIN = Pattern.compile(
            "^([ewi]): (?:file://)?" + SOURCE + ":(\\d+):(\\d+) (.*)$");
    /**
     * Older Kotlin form with "(line, column)"; its groups line up with KOTLIN so one start call
     * serves both.
     */
    private static final Pattern KOTLIN_OLD = Pattern.compile(
            "^([ewi]): " + SOURCE + ": \\((\\d+), (\\d+)\\): (.*)$");
    private static final Pattern MAVEN = Pattern.compile(
            "^\\[(ERROR|WARNING|WARN|INFO)\\] " + SOURCE + ":"
            + "\\[(\\d+),(\\d+)\\] ?(.*)$");
    /**
     * Group 1 is the indentation before the caret, from which column derives the position.
     */
    private static final Pattern CARET = Pattern.compile("^(\\s*)\\^\\s*$");
    /** Lines that end the detail block of the pending diagnostic. */
    private static final Pattern END = Pattern.compile(
            "^(\\[(ERROR|WARNING|INFO)\\]|> |FAILURE|BUILD |\\* |\\d+ (errors?|warnings?)$"
            + "|(one|two|three|four) (errors?|warnings?) found|\\[(Error|Warn|Warning|Info)\\] "
            + "|Note: |e: |w: )");

    /**
     * finish returns this same list, so the caller sees every problem in arrival order.
     */
    private final List<Problem> problems = new ArrayList<>();
    /**
     * Null between diagnostics; a non-null value means a header was seen and its detail lines are
     * still arriving.
     */
    private Pending pending;

    /** A diagnostic still collecting the detail lines that follow its header. */
    private static final class Pending {
        String file;
        int line;
        int column;
        String severity;
        String message;
        /**
         * Lines after the header but before the first caret.
         */
        final List<String> rest = new ArrayList<>();
        boolean caretSeen;
        /**
         * Stripped lines after the first caret.
         */
        final List<String> details = new ArrayList<>();
    }

    void accept(String text) {
        String line = stripAnsi(text);
        Matcher m;
        if ((m = MAVEN.matcher(line)).matches()) {
            start(m.group(2), m.group(3), m.group(4), severity(m.group(1)), m.group(5));
        } else if ((m = ZINC.matcher(line)).matches()) {
            start(m.group(2), m.group(3), m.group(4), severity(m.group(1)), m.group(5));
        } else if ((m = JAVAC.matcher(line)).matches()) {
            start(m.group(1), m.group(2), null, severity(m.group(3)), m.group(4));
        } else if ((m = KOTLIN.matcher(line)).matches() || (m = KOTLIN_OLD.matcher(line)).matches()) {
            start(m.group(2), m.group(3), m.group(4), severity(m.group(1)), m.group(5));
        } else if (pending == null) {
            // Text before any header, or after a closing line, is dropped.
            return;
        } else if (line.isBlank() || END.matcher(line).find()) {
            flush();
        } else {
            continuation(line);
        }
    }

    List<Problem> finish() {
        flush();
        return problems;
    }

    static JsonArray toJson(List<Problem> problems) {
        JsonArray out = new JsonArray();
        problems.forEach(p -> out.add(p.toJson()));
        return out;
    }

    private void start(String file, String line, String column, String severity, String message) {
        flush();
        pending = new Pending();
        pending.file = file.trim();
        // The regex admits only digits, but a number past int range makes parseInt throw
        // NumberFormatException.
        pending.line = Integer.parseInt(line);
        pending.column = column == null ? 0 : Integer.parseInt(column);
        pending.severity = severity;
        pending.message = message.trim();
    }

    private void continuation(String line) {
        Matcher caret = CARET.matcher(line);
        // Only the first caret counts; a later caret-shaped line goes to details as plain text.
        if (!pending.caretSeen && caret.matches()) {
            pending.caretSeen = true;
            // A column taken from the header wins; for example "    ^" sets column 5 only when the
            // header gave none.
            if (pending.column == 0) pending.column = column(caret.group(1));
        } else if (pending.caretSeen) {
            pending.details.add(line.strip());
        } else {
            pending.rest.add(line);
        }
    }

    private void flush() {
        if (pending == null) return;
        StringBuilder message = new StringBuilder(pending.message);
        if (!pending.caretSeen) {
            for (String r : pending.rest) {
                // Without a caret, only indented lines are kept as extra message lines; flush-left
                // lines are dropped.
                if (!r.isBlank() && Character.isWhitespace(r.charAt(0))) {
                    message.append('\n').append(r.strip());
                }
            }
        } else if (pending.rest.size() > 1) {
            // The last line before the caret is the quoted source; leave it out.
            for (String r : pending.rest.subList(0, pending.rest.size() - 1)) {
                // With a caret, every line before it except the last is kept, e.g. rest [a, b,
                // src] adds a and b.
                message.append('\n').append(r.strip());
            }
        }
        for (String d : pending.details) message.append('\n').append(d);
        problems.add(new Problem(pending.file, pending.line, pending.column,
                pending.severity, message.toString()));
        // Clearing pending makes a second flush a no-op, so finish after a closing line adds
        // nothing.
        pending = null;
    }

    /** A caret column becomes a one-based position: width of the indentation, plus one. */
    private static int column(String indent) {
        return indent.length() + 1;
    }

    private static String severity(String word) {
        // Lower-casing lets "ERROR", "Error" and "e" map alike; "note", "info", "i" and anything
        // else become info.
        return switch (word.toLowerCase()) {
            case "error", "e" -> "error";
            case "warning", "warn", "w" -> "warning";
            default -> "info";
        };
    }

    private static String stripAnsi(String s) {
        // Removes escape sequences such as ESC[31m; the indexOf check spares plain lines the
        // regex.
        return s.indexOf('\u001B') < 0 ? s : s.replaceAll("\u001B\\[[0-9;]*[A-Za-z]", "");
    }
}
