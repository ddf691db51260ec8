package com.talmefen.engine.spring;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex positions for beans declared in Scala sources: finds the type by name in the file text, and the member likewise.
 */
final class ScalaLocator {

    final String uri, text;
    final LineIndex lines;

    ScalaLocator(String uri, String text) {
        this.uri = uri;
        this.text = text;
        this.lines = new LineIndex(text);
    }

    /** [start,end) span of the type's name; a zero-width span at the file head when nothing matches. */
    Loc type(String simpleName) {
        int at = typeOffset(simpleName);
        return at < 0 ? Loc.of(uri, lines, 0, 0) : Loc.of(uri, lines, at, simpleName.length());
    }

    int typeOffset(String simpleName) {
        // The name is quoted so characters such as '$' match literally; the first match in the
        // file wins, so a same-named type earlier in the text (even in a comment) shadows a later
        // one.
        Matcher m = Pattern.compile("\\b(?:class|object|trait)\\s+(" + Pattern.quote(simpleName) + ")\\b").matcher(text);
        return m.find() ? m.start(1) : -1;
    }

    /** A member's declaration: the named def/val/var after the type, else the parameter, else the type. */
    Loc member(String typeName, String name, boolean method) {
        // A missing type gives -1, clamped to 0 so the search then covers the whole file.
        int from = Math.max(0, typeOffset(typeName));
        // A field may be declared as a parameterless def, so fields also accept def; methods
        // accept def only.
        String kinds = method ? "def" : "(?:va[lr]|def)";
        Matcher m = Pattern.compile("\\b" + kinds + "\\s+(" + Pattern.quote(name) + ")\\b").matcher(text);
        if (m.find(from))
            return Loc.of(uri, lines, m.start(1), name.length());
        Loc param = parameter(typeName, name);
        return param != null ? param : type(typeName);
    }

    /** A parameter reference: the first `name:` after the type's declaration, else the type; null when the type is absent. */
    Loc parameter(String typeName, String name) {
        int from = typeOffset(typeName);
        if (from < 0 || name == null)
            return from < 0 ? null : type(typeName);
        // each parameter is written `name: Type` in Scala; take the first that reads the requested name.
        Matcher m = Pattern.compile("\\b(" + Pattern.quote(name) + ")\\s*:").matcher(text);
        if (m.find(from))
            return Loc.of(uri, lines, m.start(1), name.length());
        return type(typeName);
    }
}
