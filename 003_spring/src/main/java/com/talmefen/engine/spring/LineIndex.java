package com.talmefen.engine.spring;

import java.util.Arrays;

/**
 * Line starts of a text, to turn char offsets into lines and columns. A line
 * ends at "\n", "\r\n" or "\r".
 */
final class LineIndex {

    private final int[] starts;
    private final int lineCount;
    private final int length;

    LineIndex(String text) {
        int[] s = new int[16];
        int n = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n' && c != '\r')
                continue;
            // "\r\n" is one line break: the next line starts after the '\n'.
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                i++;
            if (n == s.length)
                s = Arrays.copyOf(s, n * 2);
            s[n++] = i + 1;
        }
        this.starts = s;
        this.lineCount = n;
        this.length = text.length();
    }

    /** The zero-based line holding {@code offset}; offsets outside the text are clamped to it. */
    int line(int offset) {
        int at = Arrays.binarySearch(starts, 0, lineCount, clamp(offset));
        // Not a line start: the insertion point is one past the line that holds it.
        return at >= 0 ? at : -at - 2;
    }

    /** The zero-based column of {@code offset} in its line. */
    int column(int offset) {
        // The offset is clamped here as well, so an out-of-range offset gives a column within the
        // clamped line rather than a negative one.
        return clamp(offset) - starts[line(offset)];
    }

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, length));
    }
}
