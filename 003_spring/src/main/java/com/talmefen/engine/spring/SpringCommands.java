/*
 * Dispatches the language server's delegate commands to the shared SpringWorkspace, reading a
 * single JSON object as the arguments. Each command id maps to one workspace call. A properties
 * request first parses the document text it carries, then picks a PropertiesService method by
 * `action`. An unknown id or action throws.
 */
package com.talmefen.engine.spring;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

/**
 * The access layer exposed to the engine.
 */
public final class SpringCommands implements IDelegateCommandHandler {

    private static final Gson GSON = new Gson();

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        // A missing or non-object argument becomes an empty object, so every `string` lookup
        // yields null and every `strings` lookup yields an empty list.
        JsonObject args = argument(arguments);
        SpringWorkspace workspace = SpringWorkspace.INSTANCE;
        return switch (commandId) {
            case "snout.spring.scan" -> workspace.scan(monitor);
            case "snout.spring.update" -> workspace.update(strings(args, "uris"), monitor);
            case "snout.spring.beans" -> workspace.beans(string(args, "module"), monitor);
            case "snout.spring.endpoints" -> workspace.endpoints(string(args, "module"), monitor);
            case "snout.spring.injections" -> workspace.injections(string(args, "uri"), monitor);
            case "snout.spring.properties" -> properties(args, monitor);
            case "snout.spring.profiles" -> workspace.profiles(string(args, "module"), monitor);
            // An absent or non-array `profiles` passes null, while `[]` passes an empty list, so
            // these two cases reach the workspace differently.
            case "snout.spring.setProfiles" -> workspace.setProfiles(
                    string(args, "mode"),
                    args.has("profiles") && args.get("profiles").isJsonArray() ? strings(args, "profiles") : null,
                    monitor);
            case "snout.spring.refreshProfiles" -> workspace.refreshProfiles(monitor);
            case "snout.spring.inlayHints" -> {
                JsonObject range = args.has("range") ? args.getAsJsonObject("range") : null;
                // Only the line numbers of the range are used. Without a range, hints cover every
                // line from 0 up to Integer.MAX_VALUE.
                int from = range == null ? 0 : range.getAsJsonObject("start").get("line").getAsInt();
                int to = range == null ? Integer.MAX_VALUE : range.getAsJsonObject("end").get("line").getAsInt();
                yield workspace.inlayHints(string(args, "uri"), from, to, monitor);
            }
            default -> throw new UnsupportedOperationException(commandId);
        };
    }

    /** The `.properties`/`.yml` services: completion, hover, go-to-definition and validation, selected by an `action`.
     *  The document text comes with the request. */
    private static JsonElement properties(JsonObject args, IProgressMonitor monitor) throws Exception {
        String uri = string(args, "uri");
        String text = string(args, "text");
        if (uri == null || text == null)
            throw new IllegalArgumentException("properties needs uri and text");
        // The document is parsed as YAML or as `.properties` according to what PropsDoc.isYaml
        // decides from the uri.
        PropsDoc doc = PropsDoc.parse(text, PropsDoc.isYaml(uri));
        SpringWorkspace workspace = SpringWorkspace.INSTANCE;
        PropertiesService service = workspace.properties(uri, text, monitor);
        int line = args.has("line") ? args.get("line").getAsInt() : 0;
        int character = args.has("character") ? args.get("character").getAsInt() : 0;
        String action = string(args, "action");
        JsonElement out = switch (action == null ? "" : action) {
            case "complete" -> service.complete(doc, line, character);
            case "hover" -> service.hover(doc, line, character);
            case "validate" -> service.validate(doc);
            case "definition" -> {
                PropsDoc.Entry e = service.keyAt(doc, line, character);
                // With no key at the cursor, the result is an empty array rather than null.
                yield e == null ? new JsonArray() : workspace.definition(uri, service, e.key);
            }
            default -> throw new IllegalArgumentException("unknown properties action " + action);
        };
        // A null result from any service becomes JsonNull, so the caller always receives a JSON
        // value.
        return out == null ? JsonNull.INSTANCE : out;
    }

    private static JsonObject argument(List<Object> arguments) {
        if (arguments == null || arguments.isEmpty() || arguments.get(0) == null)
            return new JsonObject();
        Object a = arguments.get(0);
        // Objects that are not already Gson trees, such as maps, are turned into one through Gson.
        JsonElement e = a instanceof JsonElement j ? j : GSON.toJsonTree(a);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
            e = JsonParser.parseString(e.getAsString());
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // JSON null counts as absent. A number or boolean comes back as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray())
            e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }
}
