package com.talmefen.engine.spring;

import java.util.ArrayList;
import java.util.List;

/**
 * The property keys that {@code ${key}} and {@code ${key:default}} placeholders
 * read, including those nested in defaults and in {@code #{...}} expressions.
 */
final class Placeholders {

    /**
     * The default is null without a colon, and empty for "${key:}".
     */
    record Key(String key, String defaultValue) {
    }

    private Placeholders() {
    }

    /** Every placeholder key in order, outer before nested; none for null. */
    static List<Key> keys(String text) {
        List<Key> out = new ArrayList<>();
        if (text != null)
            scan(text, out);
        return out;
    }

    private static void scan(String text, List<Key> out) {
        int i = 0;
        // An opening needs two chars, so the last char cannot start one.
        while (i < text.length() - 1) {
            char c = text.charAt(i);
            // A "#{" body gives no key of its own; it is only scanned for nested placeholders.
            if ((c != '$' && c != '#') || text.charAt(i + 1) != '{') {
                i++;
                continue;
            }
            // Braces are counted, so in "${a:${b}}" the body runs to the last '}'.
            int close = close(text, i + 2);
            // An unclosed placeholder is skipped, so the text after its opening is still scanned.
            if (close < 0) {
                i += 2;
                continue;
            }
            String body = text.substring(i + 2, close);
            if (c == '$') {
                int colon = colon(body);
                // The key is stripped, but the default keeps its spaces.
                String key = (colon < 0 ? body : body.substring(0, colon)).strip();
                // "${}" and "${:x}" give no key, though the default is still scanned.
                if (!key.isEmpty())
                    out.add(new Key(key, colon < 0 ? null : body.substring(colon + 1)));
            }
            // A default, or a whole expression, may hold placeholders of its own.
            scan(body, out);
            i = close + 1;
        }
    }

    /** The index of the '}' closing a body that starts at {@code from}, or -1. */
    private static int close(String text, int from) {
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{')
                depth++;
            else if (c == '}' && depth-- == 0)
                return i;
        }
        return -1;
    }

    /** The first ':' outside nested braces, or -1. */
    private static int colon(String body) {
        int depth = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{')
                depth++;
            else if (c == '}')
                depth--;
            else if (c == ':' && depth == 0)
                return i;
        }
        return -1;
    }
}
