/*
 * Answers diagnostics, completion and hover requests for Spring configuration files by resolving
 * each key against configuration metadata and against a map of keys the code reads. find is the
 * shared resolver: validate, hover and both completion paths call it. Its Match carries the
 * property, the kind of match and the value type, which checkValue and valueItems then use.
 * Completion splits on syntax: completeProperties reads "key=value" lines through separator, and
 * completeYaml rebuilds the dotted path from the parent lines. The knownProfiles, activeProfiles
 * and fileProfile fields are set after construction and read by validate and completion, and
 * results are Gson objects shaped as language-server diagnostics, completion lists and hovers.
 */
package com.talmefen.engine.spring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Diagnostics, completion and hover for Spring config files, built over
 * {@code PropsDoc} and the index.
 *
 * One lookup, four questions:
 *
 *   1. Is this an exact, known property?
 *   2. Is it an element of a known list property?
 *   3. Is it under a known map or nested bean property?
 *   4. Is it a key the code literally reads?
 *
 * Resolution order matters: most specific first.
 */
final class PropertiesService {

    /**
     * Optional sign then digits, matched against the whole value: "12" and "-7" pass, "1.5" and
     * "1_000" fail.
     */
    private static final Pattern INTEGER   = Pattern.compile("[-+]?\\d+");
    /**
     * Accepts forms such as "3", "3.", ".5", "1e3" and "-2.5E-1"; a bare sign or a lone dot fails.
     */
    private static final Pattern DECIMAL   = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /** Numbers with ns, us, ms, s, m, h, d, or ISO-8601. */
    private static final Pattern DURATION  = Pattern.compile("(?i)[-+]?\\d+\\s*(ns|us|ms|s|m|h|d)?|[-+]?P.*");
    /**
     * The unit is optional and case-insensitive, so "512" and "10mb" pass, while "1.5GB" fails
     * because only whole digits may precede the unit.
     */
    private static final Pattern DATA_SIZE = Pattern.compile("(?i)[-+]?\\d+\\s*(B|KB|MB|GB|TB)?");
    /**
     * One bracketed segment such as "[0]" or "[key]"; removing every match turns "a.b[0].c" into
     * "a.b.c".
     */
    private static final Pattern INDEX     = Pattern.compile("\\[[^\\]]*\\]");

    /**
     * Properties, hints and groups are all looked up here by relaxed name.
     */
    final ConfigMetadata meta;
    /**
     * Keyed by relaxed name; each list holds the read sites of that key, and completion inserts
     * the spelling of the first one.
     */
    final Map<String, List<Facts.KeyUse>> used;
    /** enum constants by type name, or null when the type is not an enum */
    private final Function<String, List<String>> enums;

    PropertiesService(ConfigMetadata meta, Map<String, List<Facts.KeyUse>> used,
                      Function<String, List<String>> enums) {
        this.meta = meta;
        this.used = used;
        this.enums = enums;
    }

    /** Profile keys are accepted as strings even when no metadata names them. */
    private Match profileMatch(String key, Match m) {
        // Only fills in when find returned nothing, so a key the metadata knows keeps its own
        // match and type.
        if (m == null && Profiles.namesProfiles(key)) {
            Match p = new Match();
            p.kind = "exact";
            p.valueType = "java.lang.String";
            return p;
        }
        return m;
    }

    // -------------------------------------------------------------------- //
    // Resolution
    // -------------------------------------------------------------------- //

    static final class Match {
        ConfigMetadata.Property property;   // null for used-only keys
        String kind;                        // exact | nested | listElement | mapEntry | used
        String valueType;                   // what this entry takes, or null when unknown
        /**
         * Defaults to empty so hover can loop over it without a null check; find always replaces
         * it.
         */
        List<Facts.KeyUse> uses = List.of();
    }

    /**
     * Tries the four resolutions in order and the first hit wins; null means unknown. Trace:
     * "my.list[2]" misses the exact lookup, strips to "my.list", and if that is
     * java.util.List<java.lang.Integer> it becomes listElement with type Integer. "a.b.c" walks
     * back through "a.b" then "a"; if "a.b" is Map<String, Integer> it becomes mapEntry with
     * Integer.
     */
    Match find(String key) {
        // Every map here is keyed by the relaxed form, so the key is converted once up front.
        String r = Names.relaxed(key);
        Match m = new Match();
        // Attached before resolving, so every kind of match carries the read sites that hover
        // lists.
        m.uses = used.getOrDefault(r, List.of());

        // Exact property
        ConfigMetadata.Property p = meta.properties.get(r);
        if (p != null) {
            m.property = p;
            m.kind = "exact";
            m.valueType = valueType(p);
            return m;
        }

        // A list entry: key[0] -> the collection's element type
        String stripped = INDEX.matcher(r).replaceAll("");
        // Only keys that contained brackets get the list-element check.
        if (!stripped.equals(r)) {
            p = meta.properties.get(stripped);
            // The index must end the key; "list[0].name" falls through to the walk below, where
            // the list counts as a nested parent.
            if (p != null && isCollection(p.type) && r.endsWith("]")) {
                m.property = p;
                m.kind = "listElement";
                m.valueType = typeArgument(p.type, 0);
                return m;
            }
        }

        // Walk up the key to the nearest known property that is a map or a bean.
        for (int i = r.length() - 1; i > 0; i--) {
            // Scans right to left, so the longest prefix is tried first and the nearest known
            // ancestor wins; i > 0 keeps the prefix non-empty.
            char c = r.charAt(i);
            if (c != '.' && c != '[') continue;
            String prefix = r.substring(0, i);
            // Indexes are dropped before the lookup, so "a.list[0].b" checks "a.list".
            String base = INDEX.matcher(prefix).replaceAll("");

            ConfigMetadata.Property q = meta.properties.get(base);
            if (q == null) continue;

            // A map entry's value type is the second type argument, so Map<String, Integer> gives
            // Integer; a raw Map or Properties gives null.
            if (isMap(q.type)) {
                m.property = q;
                m.kind = "mapEntry";
                m.valueType = typeArgument(q.type, 1);
                // An enum value type is kept so its constants are still checked and offered.
                if (m.valueType != null && !isScalar(m.valueType) && enums.apply(m.valueType) == null)
                    m.valueType = null;   // a bean: keys are free-form, no value to check
                return m;
            }
            // Collections and any known non-scalar type count as nested parents and get no value
            // type, so validate never checks values under them. A property with a null type is
            // skipped and the walk goes on to shorter prefixes.
            if (isCollection(q.type) || (q.type != null && !isScalar(q.type))) {
                m.property = q;
                m.kind = "nested";
                return m;
            }
        }

        // a key no metadata mentions, but the code reads
        if (!m.uses.isEmpty()) {
            // A used-only match has no property and no value type, so validate only confirms the
            // key exists.
            m.kind = "used";
            return m;
        }
        return null;
    }

    /** The type the value is read as: the hint's handle-as type, else the property's own type. */
    private String valueType(ConfigMetadata.Property p) {
        // Hints are keyed by the relaxed property name; a handle-as type replaces the declared
        // one, so value checks and enum completions follow the hint.
        ConfigMetadata.Hint h = meta.hints.get(Names.relaxed(p.name));
        if (h != null && h.handleAs != null) return h.handleAs;
        return p.type;
    }

    /** Known when it resolves, when the code reads keys under it, or when it is a group. */
    boolean known(String key) {
        // Broader than find: it also accepts prefixes of read keys and metadata groups, which find
        // never resolves.
        if (find(key) != null) return true;
        // The trailing dot keeps "server" from matching "serverless.x" while it still matches
        // "server.port".
        String r = Names.relaxed(key) + ".";
        // code reads deeper keys under it (literal prefix)
        for (String k : used.keySet()) if (k.startsWith(r)) return true;
        // it may be a group itself
        return meta.groups.containsKey(Names.relaxed(key));
    }

    // -------------------------------------------------------------------- //
    // Diagnostics
    // -------------------------------------------------------------------- //

    JsonArray validate(PropsDoc doc) {
        // Warnings come out in document order: inactive-profile hints first, then per entry an
        // unknown-key, deprecation or invalid-value problem; one entry can yield both a
        // deprecation and an invalid value.
        JsonArray out = new JsonArray();

        inactiveDocuments(doc, out);

        for (PropsDoc.Entry e : doc.entries) {
            // Entries with an empty key have nothing to resolve or anchor a range on.
            if (e.key.isEmpty()) continue;
            // A bare "name:" in yaml only wraps nested keys, which are checked
            // in their own right.
            if (doc.yaml && e.value == null) continue;

            Match m = find(e.key);

            // Unresolved keys are flagged only when neither known nor under a non-scalar parent,
            // so group names, prefixes of read keys and children of typed beans pass silently.
            if (m == null) {
                if (!known(e.key) && !childOfKnown(e.key))
                    out.add(diagnostic(e.line, e.keyStart, e.keyEnd,
                        "spring.unknownProperty", "Unknown property '" + e.key + "'"));
                continue;
            }

            // Deprecation, for exact matches only.
            if (m.property != null && m.property.deprecated && "exact".equals(m.kind)) {
                // Built up as, for example, "'a.b' is deprecated; use 'a.c'. Reason text".
                String text = "'" + m.property.name + "' is deprecated";
                if (m.property.replacement != null) text += "; use '" + m.property.replacement + "'";
                if (m.property.reason != null) text += ". " + m.property.reason;

                JsonObject d = diagnostic(e.line, e.keyStart, e.keyEnd,
                    "spring.deprecatedProperty", text);
                d.add("tags", tag(2 /* Deprecated */));

                // Error-level deprecation replaces the message and drops the reason, but keeps the
                // code and the deprecated tag.
                if ("error".equals(m.property.deprecationLevel))
                    d.addProperty("message", "'" + m.property.name + "' is no longer supported"
                        + (m.property.replacement != null ? "; use '" + m.property.replacement + "'" : ""));
                out.add(d);
            }

            // Value type. We are silent on anything we cannot prove: a
            // placeholder, a complex value, a type we do not know.
            if (e.value == null || e.complex) continue;
            // An empty value is left alone even for numbers, so "server.port=" gives no warning.
            if (e.value.isEmpty()) continue;
            if (e.value.contains("${")) continue;
            if (m.valueType == null) continue;

            List<String> values = new ArrayList<>();
            String type = m.valueType;
            // Only exact matches split on commas; a listElement match already carries the element
            // type. Example: List<Integer> with "1, x, 3" checks "1", "x" and "3" as Integer and
            // flags "x".
            if ("exact".equals(m.kind) && (isCollection(type) || type.endsWith("[]"))) {
                type = type.endsWith("[]") ? type.substring(0, type.length() - 2)
                                           : typeArgument(type, 0);
                for (String v : e.value.split(",")) values.add(v.strip());
            }
            else {
                values.add(e.value);
            }

            // A raw collection has no type argument, so its values are not checked.
            if (type == null) continue;
            for (String v : values) {
                String problem = checkValue(v, type);
                if (problem != null) {
                    // The range is widened to at least one character so the editor always has
                    // something to underline.
                    out.add(diagnostic(e.valueLine, e.valueStart, Math.max(e.valueEnd, e.valueStart + 1),
                        "spring.invalidValue", problem));
                    // One diagnostic per entry: checking stops at the first bad element.
                    break;
                }
            }
        }
        return out;
    }

    /** True when some known parent property is not a scalar: free-form children. */
    private boolean childOfKnown(String key) {
        String r = Names.relaxed(key);
        // Walks each dot left to right, so the shortest parent is tried first; "my.map.foo.bar"
        // returns true as soon as "my.map" is a non-scalar or untyped property.
        for (int i = r.indexOf('.'); i > 0; i = r.indexOf('.', i + 1)) {
            String prefix = INDEX.matcher(r.substring(0, i)).replaceAll("");
            ConfigMetadata.Property p = meta.properties.get(prefix);
            if (p != null && (p.type == null || !isScalar(p.type))) return true;
        }
        return false;
    }

    /** A reason it is wrong, or null. Only what we can be certain of. */
    String checkValue(String value, String type) {
        // Boxing lets primitive and wrapper types share one case each.
        String t = boxed(type);
        String v = value.strip();

        switch (t) {
            case "java.lang.Boolean" -> {
                if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) return null;
                // the converter also reads yes/no/on/off/1/0 as booleans
                if (List.of("yes", "no", "on", "off", "1", "0").contains(v.toLowerCase(Locale.ROOT))) return null;
                return "'" + v + "' is not a boolean: use true or false";
            }
            case "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
                 "java.math.BigInteger" -> {
                // Only the written form is tested, not whether the number fits the type's range.
                return INTEGER.matcher(v).matches() ? null
                    : "'" + v + "' is not a whole number (" + Names.simple(t) + ")";
            }
            case "java.lang.Double", "java.lang.Float", "java.math.BigDecimal" -> {
                return DECIMAL.matcher(v).matches() ? null
                    : "'" + v + "' is not a number (" + Names.simple(t) + ")";
            }
            case "java.time.Duration" -> {
                // Digits with an optional unit, or anything beginning with P after an optional
                // sign; "10s" and "500 ms" pass, "1.5h" fails.
                return DURATION.matcher(v).matches() ? null
                    : "'" + v + "' is not a duration: use 10s, 5m, 2h, 500ms or ISO-8601 (PT10S)";
            }
            case "org.springframework.util.unit.DataSize" -> {
                return DATA_SIZE.matcher(v).matches() ? null
                    : "'" + v + "' is not a data size: use 10MB, 512KB, 1GB";
            }
        }

        // Types with no case above fall through to the enum lookup; both sides are compared in
        // relaxed form, as keys are.
        List<String> constants = enums.apply(t);
        // An empty constant list is treated like a non-enum, so any value is accepted.
        if (constants != null && !constants.isEmpty()) {
            String rv = Names.relaxed(v);
            for (String c : constants) if (Names.relaxed(c).equals(rv)) return null;
            return "'" + v + "' is not one of " + String.join(", ", lower(constants));
        }
        return null;   // a string, a type we do not know: accept
    }

    private static List<String> lower(List<String> constants) {
        List<String> out = new ArrayList<>();
        // Converts constants to the written style, e.g. ON_SUCCESS becomes on-success, for
        // messages and completion labels.
        for (String c : constants) out.add(c.toLowerCase(Locale.ROOT).replace('_', '-'));
        return out;
    }

    /** A document whose profile is not active is ignored by the runtime. Say so. */
    private void inactiveDocuments(PropsDoc doc, JsonArray out) {
        // Null means the active set is unknown; an empty set still reports, listing "none".
        if (activeProfiles == null) return;   // active profiles unknown

        String active = activeProfiles.isEmpty() ? "none" : String.join(", ", activeProfiles);

        // A file-level profile that is not active gives one hint anchored on the first entry's
        // key, so a file with no entries gets none.
        if (fileProfile != null && !activeProfiles.contains(fileProfile)
            && !doc.entries.isEmpty()) {
            PropsDoc.Entry first = doc.entries.get(0);
            JsonObject d = diagnostic(first.line, first.keyStart, first.keyEnd,
                "spring.inactiveProfile",
                "Not read now: profile '" + fileProfile + "' is not active (active: " + active + ")");
            // Lowered from the default warning to a hint.
            d.addProperty("severity", 4 /* Hint */);
            out.add(d);
        }

        // per-document: spring.config.activate.on-profile inside one file
        String on = Names.relaxed("spring.config.activate.on-profile");
        for (PropsDoc.Entry e : doc.entries) {
            String k = Names.relaxed(e.key);
            if (!k.equals(on) && !k.equals("spring.profiles")) continue;
            if (e.value == null || e.value.isBlank()) continue;

            // Commas become "|", so "dev,prod" is evaluated as "dev|prod" and matches when either
            // profile is active.
            String expr = PropsDoc.unquote(e.value.strip()).replace(",", "|");
            if (!Profiles.evaluate(expr, activeProfiles)) {
                JsonObject d = diagnostic(e.valueLine, e.valueStart, e.valueEnd,
                    "spring.inactiveProfile",
                    "Not read now: this document is for '" + expr + "', which the active profiles ("
                        + active + ") do not match");
                d.addProperty("severity", 4);
                out.add(d);
            }
        }
    }

    /**
     * Every diagnostic starts as a single-line warning; callers may change the severity, message
     * or tags afterwards.
     */
    private static JsonObject diagnostic(int line, int start, int end, String code, String message) {
        JsonObject d = new JsonObject();
        d.add("range", Loc.range(line, start, line, end));
        d.addProperty("severity", 2);   // Warning
        d.addProperty("source", "spring");
        d.addProperty("code", code);
        d.addProperty("message", message);
        return d;
    }

    /**
     * The "tags" field needs an array even for one tag.
     */
    private static JsonArray tag(int t) { JsonArray a = new JsonArray(); a.add(t); return a; }

    // -------------------------------------------------------------------- //
    // Completion
    // -------------------------------------------------------------------- //

    Map<String, Set<String>> knownProfiles = Map.of();
    /**
     * Empty differs from null: empty means no profile is active, while null disables profile
     * diagnostics and active markers.
     */
    Set<String> activeProfiles;   // null when the active profiles are unknown
    /** profile named by the file: application-<profile>.properties */
    String fileProfile;

    /**
     * The cursor is clamped to the line length, so a position past the end acts as the end.
     */
    JsonObject complete(PropsDoc doc, int line, int character) {
        String l = doc.line(line);
        int ch = Math.min(character, l.length());
        JsonArray items = new JsonArray();

        if (doc.yaml) completeYaml(doc, l, line, ch, items);
        else completeProperties(doc, l, line, ch, items);

        JsonObject list = new JsonObject();
        // The list is complete for this position, so the editor filters it locally instead of
        // asking again.
        list.addProperty("isIncomplete", false);
        list.add("items", items);
        return list;
    }

    private void completeProperties(PropsDoc doc, String l, int line, int ch, JsonArray items) {
        int start = 0;
        while (start < l.length() && Character.isWhitespace(l.charAt(start))) start++;
        // Comment lines get no completions.
        if (start < l.length() && (l.charAt(start) == '#' || l.charAt(start) == '!')) return;

        int sep = separator(l, start);
        // A cursor after the separator completes a value; anywhere else completes the key.
        if (sep >= 0 && ch > sep) {
            // a value: complete against its key
            String key = l.substring(start, sep).strip();
            int valueStart = sep + 1;
            // Whitespace after the separator is skipped, but never past the cursor.
            while (valueStart < l.length() && valueStart < ch && Character.isWhitespace(l.charAt(valueStart)))
                valueStart++;
            Match m = profileMatch(key, find(key));
            if (m != null) {
                // "a,b,c" is a list: complete the entry being typed, not the whole line
                int from = valueStart;
                String type = m.valueType;
                if (type != null && isCollection(type)) {
                    // Only the entry after the last comma before the cursor is replaced: in
                    // "a=x,y,zz" with the cursor at the end, from points at "zz". The edit still
                    // runs to the end of the line.
                    int comma = l.lastIndexOf(',', ch - 1);
                    if (comma >= valueStart) from = comma + 1;
                    type = typeArgument(type, 0);
                }
                valueItems(key, m, type, line, from, l.length(), items);
            }
            return;
        }

        // a key: the text typed so far is the filter
        int keyEnd = sep < 0 ? l.length() : sep;
        while (keyEnd > start && Character.isWhitespace(l.charAt(keyEnd - 1))) keyEnd--;
        // Math.max guards the substring when the cursor sits inside the leading whitespace.
        String typed = l.substring(start, Math.max(start, ch));

        for (ConfigMetadata.Property p : candidates(typed)) {
            // "=" is appended only when the line has no separator yet, and the edit covers the
            // whole key so that a partly typed name is replaced, not extended.
            items.add(keyItem(p, p.name + (sep < 0 ? "=" : ""), line, start, Math.max(ch, keyEnd)));
        }
        // keys the code reads that the metadata does not list
        for (String k : usedCandidates(typed)) {
            // Used-only keys are offered alongside metadata keys and get the same replacement
            // range.
            items.add(usedItem(k, k + (sep < 0 ? "=" : ""), line, start, Math.max(ch, keyEnd)));
        }
    }

    /** Index of the separator that is not escaped, or -1. Properties syntax. */
    static int separator(String l, int start) {
        // Follows properties syntax: a backslash skips the next character, the first "=" or ":" is
        // the separator, and whitespace also separates. Example: "a = b" returns the index of "=",
        // "a b" the index of the space.
        for (int i = start; i < l.length(); i++) {
            char c = l.charAt(i);
            if (c == '\\') { i++; continue; }
            if (c == '=' || c == ':') return i;
            if (Character.isWhitespace(c)) {
                int j = i;
                while (j < l.length() && Character.isWhitespace(l.charAt(j))) j++;
                // Whitespace followed by "=" or ":" belongs to that separator, so the index of the
                // sign is returned.
                if (j < l.length() && (l.charAt(j) == '=' || l.charAt(j) == ':')) return j;
                // A key followed only by trailing whitespace has no separator yet, which yields
                // -1.
                return j < l.length() ? i : -1;
            }
        }
        return -1;
    }

    private void completeYaml(PropsDoc doc, String l, int line, int ch, JsonArray items) {
        String content = PropsDoc.stripComment(l);
        int indent = PropsDoc.indentOf(content);
        int keyStart = indent;
        // A "- " list marker moves the key start past it.
        if (content.startsWith("- ", keyStart)) keyStart += 2;
        int colon = PropsDoc.keyColon(content, keyStart);

        if (colon >= 0 && ch > colon) {
            // a value: complete against the dotted path above
            String parent = doc.yamlParent(line, indent);
            String key = PropsDoc.unquote(content.substring(keyStart, colon).strip());
            String full = parent.isEmpty() ? key : parent + "." + key;
            Match m = profileMatch(full, find(full));
            if (m != null) {
                int from = colon + 1;
                while (from < l.length() && from < ch && l.charAt(from) == ' ') from++;
                // The edit ends at the trimmed content, so a trailing comment after the value is
                // kept.
                valueItems(full, m, m.valueType, line, from, content.stripTrailing().length(), items);
            }
            return;
        }

        // a key: only the part of the name nested under the parent is inserted
        if (content.isBlank()) { indent = ch; keyStart = ch; }
        String parent = doc.yamlParent(line, indent);
        String typed = content.substring(Math.min(keyStart, content.length()),
                                         Math.max(Math.min(keyStart, content.length()), Math.min(ch, content.length())));
        String prefix = parent.isEmpty() ? typed : parent + "." + typed;
        // Depth is the parent's segment count; candidates are cut below it. Example: parent
        // "server" and typed "po" search "server.po", and "server.port" inserts "port: ".
        int depth = parent.isEmpty() ? 0 : segments(parent).size();
        // With a colon present the edit includes it, so inserting "port: " does not leave a second
        // colon behind.
        int end = colon >= 0 ? colon + 1 : Math.max(ch, content.stripTrailing().length());

        Set<String> seen = new LinkedHashSet<>();
        for (ConfigMetadata.Property p : candidates(prefix)) {
            List<String> parts = segments(p.name);
            if (parts.size() <= depth) continue;
            String rest = String.join(".", parts.subList(depth, parts.size()));
            // Several properties can share the same remainder; only the first is offered.
            if (seen.add(rest)) items.add(keyItem(p, rest + ": ", line, keyStart, end));
        }
    }

    private static List<String> segments(String name) {
        List<String> out = new ArrayList<>();
        // Splits on dots only; brackets stay inside their segment.
        for (String s : name.split("\\.")) out.add(s);
        return out;
    }

    private List<ConfigMetadata.Property> candidates(String typed) {
        // A linear scan over all properties, comparing relaxed prefixes.
        String r = Names.relaxed(typed);
        List<ConfigMetadata.Property> out = new ArrayList<>();
        for (ConfigMetadata.Property p : meta.properties.values())
            if (Names.relaxed(p.name).startsWith(r)) out.add(p);
        return out;
    }

    private List<String> usedCandidates(String typed) {
        String r = Names.relaxed(typed);
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, List<Facts.KeyUse>> e : used.entrySet()) {
            // Skips keys the metadata already offers, and de-duplicates on the spelling of the
            // first read site.
            if (e.getKey().startsWith(r) && !meta.properties.containsKey(e.getKey())
                && !e.getValue().isEmpty()) out.add(e.getValue().get(0).key);
        }
        return new ArrayList<>(out);
    }

    private JsonObject keyItem(ConfigMetadata.Property p, String insert, int line, int start, int end) {
        JsonObject item = new JsonObject();
        item.addProperty("label", p.name);
        item.addProperty("kind", 10 /* Property */);
        if (p.type != null) item.addProperty("detail", Names.simple(p.type));
        item.add("documentation", markdown(doc(p)));
        // The filter text drops the trailing ": " or "=" so the editor matches on the name alone.
        item.addProperty("filterText", insert.substring(0, insert.length()
            - (insert.endsWith(": ") ? 2 : insert.endsWith("=") ? 1 : 0)));
        // The "1" prefix sorts deprecated properties after all others.
        item.addProperty("sortText", (p.deprecated ? "1" : "0") + p.name);
        if (p.deprecated) item.add("tags", tag(1 /* Deprecated */));
        JsonObject edit = new JsonObject();
        edit.add("range", Loc.range(line, start, line, end));
        edit.addProperty("newText", insert);
        item.add("textEdit", edit);
        return item;
    }

    private JsonObject usedItem(String key, String insert, int line, int start, int end) {
        JsonObject item = new JsonObject();
        item.addProperty("label", key);
        item.addProperty("kind", 10);
        item.addProperty("detail", "read by the code");
        item.addProperty("sortText", "0" + key);
        JsonObject edit = new JsonObject();
        edit.add("range", Loc.range(line, start, line, end));
        edit.addProperty("newText", insert);
        item.add("textEdit", edit);
        return item;
    }

    private void valueItems(String key, Match m, String type, int line, int start, int end, JsonArray items) {
        Map<String, String> values = new LinkedHashMap<>();
        // Items default to kind 12 (Value) and become EnumMember when the type has constants.
        int kind = 12;

        // known profiles first, marked when active
        if (Profiles.namesProfiles(key)) {
            for (var p : knownProfiles.entrySet()) {
                boolean on = activeProfiles != null && activeProfiles.contains(p.getKey());
                // putIfAbsent makes the first source win: profile names, then hint values, then
                // booleans or enum constants, so a hint's description is kept over a bare
                // constant.
                values.putIfAbsent(p.getKey(),
                    (on ? "Active now. " : "") + "From " + String.join("; ", p.getValue()) + ".");
            }
        }
        if (m.property != null) {
            String r = Names.relaxed(m.property.name);
            // Hints are looked up under the property name and under name + ".values".
            for (String name : List.of(r, r + ".values")) {
                ConfigMetadata.Hint h = meta.hints.get(name);
                if (h != null) for (String[] v : h.values) values.putIfAbsent(v[0], v[1]);
            }
        }
        if (type != null) {
            String t = boxed(type);
            if ("java.lang.Boolean".equals(t)) { values.putIfAbsent("true", null); values.putIfAbsent("false", null); }
            else {
                List<String> constants = enums.apply(t);
                if (constants != null) {
                    kind = 20 /* EnumMember */;
                    for (String c : lower(constants)) values.putIfAbsent(c, null);
                }
            }
        }
        for (Map.Entry<String, String> v : values.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("label", v.getKey());
            item.addProperty("kind", kind);
            if (v.getValue() != null) item.add("documentation", markdown(v.getValue()));
            JsonObject edit = new JsonObject();
            // Math.max keeps the range from running backwards when start passes end.
            edit.add("range", Loc.range(line, start, line, Math.max(start, end)));
            edit.addProperty("newText", v.getKey());
            item.add("textEdit", edit);
            items.add(item);
        }
    }

    // -------------------------------------------------------------------- //
    // Hover
    // -------------------------------------------------------------------- //

    /** The entry whose key is under the cursor, or null. */
    PropsDoc.Entry keyAt(PropsDoc doc, int line, int character) {
        for (PropsDoc.Entry e : doc.entries) {
            // The end is inclusive, so a cursor right after the key's last character still hovers
            // it.
            if (e.line == line && character >= e.keyStart && character <= e.keyEnd) return e;
        }
        return null;
    }

    JsonObject hover(PropsDoc doc, int line, int character) {
        PropsDoc.Entry e = keyAt(doc, line, character);
        if (e == null) return null;
        Match m = find(e.key);
        if (m == null) return null;

        String text;
        if (m.property != null) {
            text = doc(m.property);
            // Non-exact matches are headed by the written key and the entry's value type, followed
            // by the parent property's documentation.
            if (!"exact".equals(m.kind) && m.valueType != null) {
                text = "**" + e.key + "** `" + Names.simple(m.valueType) + "`\n\n"
                     + "An entry of:\n\n" + text;
            }
        }
        else {
            StringBuilder s = new StringBuilder("**" + e.key + "**\n\nRead by the code:\n");
            for (Facts.KeyUse u : m.uses) {
                // Each read site is shown as file name and line, the line made one-based; a site
                // with no location shows empty backticks.
                s.append("\n- `").append(u.loc == null ? "" : fileName(u.loc.uri) + ":" + (u.loc.line + 1)).append('`');
                if (u.defaultValue != null) s.append(" (default `").append(u.defaultValue).append("`)");
            }
            text = s.toString();
        }

        JsonObject hover = new JsonObject();
        hover.add("contents", markdown(text));
        hover.add("range", Loc.range(e.line, e.keyStart, e.line, e.keyEnd));
        return hover;
    }

    private static String fileName(String uri) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Builds the markdown shared by hover and completion: name and type, deprecation, description,
     * default and declaring type, each only when set.
     */
    static String doc(ConfigMetadata.Property p) {
        StringBuilder s = new StringBuilder();
        s.append("**").append(p.name).append("**");
        if (p.type != null) s.append(" `").append(Names.simple(p.type)).append('`');
        if (p.deprecated) {
            s.append("\n\n*Deprecated*");
            if (p.replacement != null) s.append(": use `").append(p.replacement).append('`');
            if (p.reason != null) s.append(". ").append(p.reason);
        }
        if (p.description != null) s.append("\n\n").append(p.description);
        if (p.defaultValue != null) s.append("\n\nDefault: `").append(p.defaultValue).append('`');
        if (p.sourceType != null) s.append("\n\nDeclared by `").append(Names.display(p.sourceType)).append('`');
        return s.toString();
    }

    private static JsonObject markdown(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "markdown");
        o.addProperty("value", text);
        return o;
    }

    // -------------------------------------------------------------------- //
    // Types
    // -------------------------------------------------------------------- //

    static boolean isMap(String type) {
        // A raw Map and Properties count as maps but have no type arguments, so their entries get
        // no value type.
        return type != null && (type.startsWith("java.util.Map<")
            || type.startsWith("java.util.LinkedHashMap<") || type.startsWith("java.util.HashMap<")
            || type.startsWith("java.util.TreeMap<") || type.startsWith("java.util.SortedMap<")
            || type.equals("java.util.Map") || type.equals("java.util.Properties"));
    }

    static boolean isCollection(String type) {
        // Prefix tests, so raw and parameterized forms both match; arrays count as collections
        // too.
        return type != null && (type.startsWith("java.util.List") || type.startsWith("java.util.Set")
            || type.startsWith("java.util.Collection") || type.startsWith("java.util.SortedSet")
            || type.startsWith("java.util.LinkedHashSet") || type.startsWith("java.util.ArrayList")
            || type.endsWith("[]"));
    }

    /** Something Spring converts from its textual form. */
    static boolean isScalar(String type) {
        // A null type boxes to "" and so is not scalar. Maps and collections count as scalar here,
        // which is why find tests maps first and names collections explicitly.
        String t = boxed(type);
        return t.startsWith("java.lang.") || t.startsWith("java.time.") || t.startsWith("java.math.")
            || t.equals("org.springframework.util.unit.DataSize")
            || t.equals("java.nio.charset.Charset") || t.equals("java.util.Locale")
            || t.equals("java.net.URI") || t.equals("java.net.URL") || t.equals("java.net.InetAddress")
            || t.equals("java.io.File") || t.equals("java.nio.file.Path")
            || t.equals("org.springframework.core.io.Resource") || t.equals("java.util.regex.Pattern")
            || t.equals("java.util.TimeZone") || t.equals("java.util.UUID")
            || t.equals("org.springframework.util.MimeType") || t.equals("org.springframework.http.MediaType")
            || isCollection(t) || isMap(t);
    }

    static String boxed(String type) {
        if (type == null) return "";
        // Primitive names map to their wrappers; char has no case in checkValue, so its values are
        // accepted.
        return switch (type) {
            case "boolean" -> "java.lang.Boolean";
            case "int" -> "java.lang.Integer";
            case "long" -> "java.lang.Long";
            case "short" -> "java.lang.Short";
            case "byte" -> "java.lang.Byte";
            case "double" -> "java.lang.Double";
            case "float" -> "java.lang.Float";
            case "char" -> "java.lang.Character";
            default -> type;
        };
    }

    /** Argument n of a parameterized type, or the element type of an array. */
    static String typeArgument(String type, int n) {
        // Splits the angle-bracket contents at commas of depth zero. Example:
        // "java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>" with n = 1 gives
        // "java.util.List<java.lang.Integer>". A raw type or an index past the end gives null.
        if (type == null) return null;
        if (type.endsWith("[]")) return n == 0 ? type.substring(0, type.length() - 2) : null;
        int open = type.indexOf('<');
        if (open < 0 || !type.endsWith(">")) return null;
        String inner = type.substring(open + 1, type.length() - 1);

        List<String> args = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) { args.add(inner.substring(from, i).strip()); from = i + 1; }
        }
        args.add(inner.substring(from).strip());
        return n < args.size() ? args.get(n) : null;
    }

}
