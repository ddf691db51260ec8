package com.talmefen.engine.spring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration properties a module knows: those declared in its sources and
 * those described by configuration metadata files. All maps are keyed by the
 * relaxed form of the name.
 */
final class ConfigMetadata {

    final Map<String, Property> properties = new LinkedHashMap<>();
    final Map<String, Hint> hints = new LinkedHashMap<>();
    /** Relaxed group name -> the name as written. */
    final Map<String, String> groups = new LinkedHashMap<>();

    static final class Property {
        String name, type, description, defaultValue, sourceType, replacement, reason;
        /** "warning" or "error", for deprecated properties. */
        String deprecationLevel;
        /** Where the description comes from: "source", a metadata file or a jar. */
        String origin;
        boolean deprecated;
        Loc loc;
    }

    /** Values to offer for a property, and the type its values are read as. */
    static final class Hint {
        String handleAs;
        /** {value, description}; the description may be null. */
        final List<String[]> values = new ArrayList<>();
    }

    /** Adds a property; one already known keeps what it has and takes only what it lacks. */
    void add(Property p) {
        // Keyed by the relaxed name, so two spellings of one property merge and the first one
        // added wins.
        Property known = properties.putIfAbsent(Names.relaxed(p.name), p);
        if (known == null)
            return;
        if (known.type == null)
            known.type = p.type;
        if (known.description == null)
            known.description = p.description;
        if (known.defaultValue == null)
            known.defaultValue = p.defaultValue;
        if (known.sourceType == null)
            known.sourceType = p.sourceType;
        // The deprecation details are copied together, so level, replacement and reason all come
        // from one source.
        if (!known.deprecated && p.deprecated) {
            known.deprecated = true;
            known.deprecationLevel = p.deprecationLevel;
            known.replacement = p.replacement;
            known.reason = p.reason;
        }
    }

    /** Reads one file in the configuration metadata format: groups, properties and hints. */
    void read(JsonObject json, String origin) {
        for (JsonObject g : objects(json, "groups")) {
            String name = string(g, "name");
            if (name != null)
                groups.putIfAbsent(Names.relaxed(name), name);
        }
        for (JsonObject o : objects(json, "properties")) {
            Property p = new Property();
            p.name = string(o, "name");
            // Entries without a name cannot be keyed and are dropped.
            if (p.name == null)
                continue;
            p.type = string(o, "type");
            p.description = string(o, "description");
            p.sourceType = string(o, "sourceType");
            p.defaultValue = text(o.get("defaultValue"));
            // getAsBoolean would throw on an object or array, so only a primitive is read.
            p.deprecated = o.has("deprecated") && o.get("deprecated").isJsonPrimitive() && o.get("deprecated").getAsBoolean();
            // A deprecation entry marks the property deprecated even without the flag.
            if (o.get("deprecation") instanceof JsonObject d) {
                p.deprecated = true;
                p.deprecationLevel = string(d, "level");
                p.reason = string(d, "reason");
                p.replacement = string(d, "replacement");
            }
            // A deprecated property with no level given counts as a warning.
            if (p.deprecated && p.deprecationLevel == null)
                p.deprecationLevel = "warning";
            p.origin = origin;
            add(p);
        }
        for (JsonObject o : objects(json, "hints")) {
            String name = string(o, "name");
            if (name == null)
                continue;
            // Hints with the same relaxed name merge across files; values are appended, and
            // repeats are kept.
            Hint h = hints.computeIfAbsent(Names.relaxed(name), k -> new Hint());
            for (JsonObject v : objects(o, "values")) {
                String value = text(v.get("value"));
                if (value != null)
                    h.values.add(new String[] { value, string(v, "description") });
            }
            for (JsonObject provider : objects(o, "providers")) {
                // Only the first handle-as target is kept.
                if ("handle-as".equals(string(provider, "name")) && h.handleAs == null
                        && provider.get("parameters") instanceof JsonObject parameters)
                    h.handleAs = string(parameters, "target");
            }
        }
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.get(key) instanceof JsonArray a) {
            for (JsonElement e : a) {
                // Elements that are not objects are skipped rather than failing the whole file.
                if (e.isJsonObject())
                    out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** A value as text: numbers and booleans as written, arrays comma-separated. */
    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonPrimitive())
            return e.getAsString();
        if (e.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            // Nested arrays flatten: [1,"a",true] gives "1,a,true".
            e.getAsJsonArray().forEach(x -> parts.add(text(x)));
            return String.join(",", parts);
        }
        // An object comes back as its JSON text.
        return e.toString();
    }
}
