package com.talmefen.engine.spring;

import com.google.gson.JsonObject;

/**
 * A span in a file: zero-based lines and columns, the end exclusive. Columns
 * count UTF-16 units, as Java chars and editor positions do.
 */
final class Loc {

    final String uri;
    final int line, character, endLine, endCharacter;

    Loc(String uri, int line, int character, int endLine, int endCharacter) {
        this.uri = uri;
        this.line = line;
        this.character = character;
        this.endLine = endLine;
        this.endCharacter = endCharacter;
    }

    /** The span of {@code length} chars from {@code offset}; a length of 0 gives an empty span. */
    static Loc of(String uri, LineIndex lines, int offset, int length) {
        // The end may pass the text; line and column clamp it, so the span stops at the last
        // position.
        int end = offset + length;
        return new Loc(uri, lines.line(offset), lines.column(offset), lines.line(end), lines.column(end));
    }

    /** The editor range of this span. */
    JsonObject range() {
        return range(line, character, endLine, endCharacter);
    }

    /** The editor location: uri and range. */
    JsonObject location() {
        JsonObject o = new JsonObject();
        o.addProperty("uri", uri);
        o.add("range", range());
        return o;
    }

    /**
     * This is the LSP range shape, {start: {line, character}, end: {line, character}}, with
     * zero-based values.
     */
    static JsonObject range(int line, int character, int endLine, int endCharacter) {
        JsonObject r = new JsonObject();
        r.add("start", position(line, character));
        r.add("end", position(endLine, endCharacter));
        return r;
    }

    static JsonObject position(int line, int character) {
        JsonObject p = new JsonObject();
        p.addProperty("line", line);
        p.addProperty("character", character);
        return p;
    }
}
