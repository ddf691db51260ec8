package com.talmefen.engine.spring;

import java.util.regex.Pattern;

/**
 * Name forms: default bean names, Java property names, the dashed and relaxed
 * forms of configuration keys, and type names for display.
 */
final class Names {

    /** A dotted name: its last segment is kept, the qualifying segments before it are dropped. */
    private static final Pattern QUALIFIED = Pattern.compile("(?:[\\w$]+\\.)+([\\w$]+)");

    private Names() {
    }

    /** The name a scanned component gets when none is given: {@code com.x.MyService} gives {@code myService}. */
    static String beanName(String binaryName) {
        // Nested types keep their outer name: "a.Outer$Inner" gives "outer.Inner".
        String shortName = binaryName.substring(binaryName.lastIndexOf('.') + 1).replace('$', '.');
        return decapitalize(shortName);
    }

    /** The bean-property form of a name: "DataSource" gives "dataSource", but "URLCodec" stays as it is. */
    static String decapitalize(String name) {
        if (name == null || name.isEmpty())
            return name;
        // Two leading capitals mark an acronym, which is left alone.
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1)))
            return name;
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The dashed form of a Java name: "maxSize" gives "max-size", "max_size" gives "max-size". */
    static String kebab(String camel) {
        StringBuilder out = new StringBuilder(camel.length() + 4);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            // The underscore becomes a dash before the capital check, so "a_B" gives "a-b", not
            // "a--b".
            if (c == '_')
                c = '-';
            // No dash at the start or after a dash or a dot, so "URL" gives "u-r-l" but "a.B"
            // gives "a.b".
            if (Character.isUpperCase(c) && out.length() > 0 && out.charAt(out.length() - 1) != '-'
                    && out.charAt(out.length() - 1) != '.')
                out.append('-');
            out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /** The Java name behind one dashed key segment: "max-size" gives "maxSize". */
    static String camel(String kebabSegment) {
        StringBuilder out = new StringBuilder(kebabSegment.length());
        boolean upper = false;
        for (int i = 0; i < kebabSegment.length(); i++) {
            char c = kebabSegment.charAt(i);
            if (c == '-' || c == '_') {
                // A leading dash is dropped without raising the next letter.
                upper = out.length() > 0;
                continue;
            }
            // Letters keep their case unless raised, so "Max-size" gives "MaxSize".
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return out.toString();
    }

    /**
     * The relaxed form of a configuration key, under which "server.max-http-header-size",
     * "server.maxHttpHeaderSize" and "SERVER.MAX_HTTP_HEADER_SIZE" are one key: lower case
     * without dashes and underscores. Dots and bracketed indexes or map keys are kept, the
     * text inside brackets as written.
     */
    static String relaxed(String key) {
        StringBuilder out = new StringBuilder(key.length());
        int depth = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Depth counts nested brackets. With "my.map[Key_A].x-y" the result is
            // "my.map[Key_A].xy".
            if (c == '[')
                depth++;
            else if (c == ']' && depth > 0)
                depth--;
            // A closing bracket, matched or not, is kept as written.
            if (depth > 0 || c == ']')
                out.append(c);
            else if (c != '-' && c != '_')
                out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /** A binary name in source form: "a.Outer$Inner" gives "a.Outer.Inner"; null stays null. */
    static String display(String binaryName) {
        // A "$" that ends a name (a Scala object's class) is kept.
        return binaryName == null ? null : binaryName.replaceAll("\\$(?=[\\w$])", ".");
    }

    /** A type name without packages, also inside type arguments: "java.util.List<java.lang.String>" gives "List<String>". */
    static String simple(String type) {
        // "$" counts as a name character, so "a.Outer$Inner" gives "Outer$Inner".
        return type == null ? null : QUALIFIED.matcher(type).replaceAll("$1");
    }

    /** The package of a qualified name, or "" when it has none. */
    static String packageOf(String fqn) {
        int dot = fqn.lastIndexOf('.');
        // "a.b.C" gives "a.b". In a binary name the "$" is not a separator.
        return dot < 0 ? "" : fqn.substring(0, dot);
    }
}
