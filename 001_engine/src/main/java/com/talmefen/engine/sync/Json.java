/*
 * Turns null, booleans, numbers, maps, iterables and object arrays into compact JSON text, and
 * writes any other object as a quoted string of its toString. The public write owns one
 * StringBuilder, and the private overload appends to it while it recurses into nested values. Map
 * keys and string values both go through string, which quotes and escapes them. No whitespace is
 * added, and entries come out in the map's own iteration order.
 */
package com.talmefen.engine.sync;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes the sync plugin's nested maps and lists as JSON. The plugin runs inside Gradle with no
 * JSON library of its own, so this one needs only the JDK.
 */
final class Json {

    private Json() {
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            // The double is used only to test for NaN and infinity; the text written is
            // value.toString(), so a Long such as 9007199254740993 keeps every digit instead of
            // being rounded to a double.
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> e = entries.next();
                // Keys pass through String.valueOf, so an Integer key 1 becomes "1" and a null key
                // becomes "null".
                string(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
                // The comma is written only when another entry follows, so there is no trailing
                // comma and an empty map gives {}.
                if (entries.hasNext()) out.append(',');
            }
            out.append('}');
        } else if (value instanceof Iterable || value instanceof Object[]) {
            // Only reference arrays match Object[], so an int[] is not one and is handled by the
            // last branch as its toString text.
            Iterable<?> items = value instanceof Object[]
                    ? java.util.Arrays.asList((Object[]) value) : (Iterable<?>) value;
            out.append('[');
            Iterator<?> it = items.iterator();
            while (it.hasNext()) {
                write(it.next(), out);
                if (it.hasNext()) out.append(',');
            }
            out.append(']');
        } else {
            // Anything else, a File or an enum for instance, is written as its text.
            string(value.toString(), out);
        }
    }

    /**
     * The quote, the backslash and every char below 0x20 are escaped; newline, carriage return and
     * tab use their short forms, and every other char, non-ASCII included, is copied unchanged.
     */
    private static void string(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
