package com.talmefen.engine.spring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one scan found in one place (a compilation unit, the binary class folders
 * of a project, or an XML bean file): bean definitions, injection points, scans,
 * imports, endpoints, configuration properties and the keys the code reads.
 */
final class Facts {

    final List<BeanDef> beans = new ArrayList<>();
    /** Interfaces, which become beans only as repository or mapper proxies. */
    final List<BeanDef> interfaces = new ArrayList<>();
    final List<ScanSpec> scans = new ArrayList<>();
    final List<InjectionPoint> injections = new ArrayList<>();
    final List<Endpoint> endpoints = new ArrayList<>();
    final List<SourceProperty> properties = new ArrayList<>();
    final List<KeyUse> keyUses = new ArrayList<>();
    /** Declaring class -> the classes it imports. */
    final Map<String, Set<String>> imports = new LinkedHashMap<>();
    /** Declaring class (or XML file) -> the XML resources it imports. */
    final Map<String, Set<String>> importResources = new LinkedHashMap<>();
    /** Nested binary name -> the binary name of its outer class. */
    final Map<String, String> enclosing = new HashMap<>();
    /** Classes named by an enabling annotation for configuration properties. */
    final Set<String> enabledProperties = new LinkedHashSet<>();

    /**
     * Every collection must be checked here; a field added later that is left out would let a
     * place with only that kind of fact count as empty.
     */
    boolean isEmpty() {
        return beans.isEmpty() && interfaces.isEmpty() && scans.isEmpty() && injections.isEmpty()
                && endpoints.isEmpty() && properties.isEmpty() && keyUses.isEmpty() && imports.isEmpty()
                && importResources.isEmpty() && enclosing.isEmpty() && enabledProperties.isEmpty();
    }

    static JsonArray strings(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /**
     * One bean definition. Equality is identity: two definitions that look alike but come
     * from different files are different beans.
     */
    static final class BeanDef {
        String name;
        /** Binary name of the bean's class, or of a bean method's return type. */
        String type;
        String kind;
        /** The stereotype annotation that made a class a component. */
        String stereotype;
        String declaringType;
        /** The bean method's name; null for anything but a bean method. */
        String method;
        String packageName;
        String language;
        String project;
        final List<String> aliases = new ArrayList<>();
        /** Every type the bean can be injected as, erased. */
        final Set<String> assignable = new LinkedHashSet<>();
        /** Erased supertype -> its parameterized form, for generic matching. */
        final Map<String, String> parameterized = new HashMap<>();
        final List<String> qualifiers = new ArrayList<>();
        /** Profile expressions, any of which activates the bean. */
        final List<String> profiles = new ArrayList<>();
        final List<String> conditions = new ArrayList<>();
        /**
         * All of these default to false.
         */
        boolean primary, fallback, isAbstract, isInterface, annotatedInterface, configuration;
        /**
         * A bean is a candidate for injection unless it says otherwise.
         */
        boolean autowireCandidate = true;
        Loc loc;

        /** The same key for the same definition in every context that holds it. */
        String id() {
            // XML beans are told apart by their file: two files may define the same name.
            return project + "|" + declaringType + "|" + method + "|" + name
                    + ("xml".equals(kind) && loc != null ? "|" + loc.uri : "");
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("type", Names.display(type));
            o.addProperty("kind", kind);
            if (stereotype != null)
                o.addProperty("stereotype", stereotype);
            if (declaringType != null)
                o.addProperty("declaringType", Names.display(declaringType));
            if (method != null)
                o.addProperty("method", method);
            o.add("aliases", strings(aliases));
            // primary is always written; fallback only when true, so its absence means false.
            o.addProperty("primary", primary);
            if (fallback)
                o.addProperty("fallback", true);
            o.add("profiles", strings(profiles));
            o.add("conditions", strings(conditions));
            o.add("qualifiers", strings(qualifiers));
            o.addProperty("language", language);
            o.addProperty("project", project);
            // uri and range are written only when the place is known.
            if (loc != null) {
                o.addProperty("uri", loc.uri);
                o.add("range", loc.range());
            }
            return o;
        }
    }

    /** A place where the container injects a bean or a value. */
    static final class InjectionPoint {
        /** field, setter, method, constructor or beanMethod. */
        String kind;
        /** autowired, inject, implicit, value or resource. */
        String annotation;
        String declaringType;
        String member;
        String name;
        /** The erased binary name of the injected type, after unwrapping. */
        String type;
        /** The injected type with its type arguments, when they are all concrete. */
        String fullType;
        /** array, optional, provider, collection or map. */
        String wrapper;
        /** The text of a value annotation. */
        String value;
        String resourceName;
        String language;
        String project;
        /** The verdict of the last resolution. */
        String status;
        String message;
        /**
         * Injection points are required unless marked otherwise.
         */
        boolean required = true;
        boolean unresolved;
        final List<String> qualifiers = new ArrayList<>();
        final Set<String> typeSupers = new LinkedHashSet<>();
        /** The beans the last resolution injects here. */
        final List<BeanDef> beans = new ArrayList<>();
        Loc loc;
        /** Where quick fixes insert their text. */
        JsonObject fix;

        String typeDisplay() {
            // The parameterized form is shown when known, else the erased type.
            return Names.display(fullType != null ? fullType : type);
        }
    }

    /** A component or mapper scan, with the packages it covers. */
    static final class ScanSpec {
        /** componentScan or mapperScan. */
        String kind;
        String declaringType;
        String project;
        /** Declared by an application class. */
        boolean application;
        final List<String> packages = new ArrayList<>();
        Loc loc;
    }

    /** A web request handler. */
    static final class Endpoint {
        final List<String> paths = new ArrayList<>();
        final List<String> methods = new ArrayList<>();
        final List<String> produces = new ArrayList<>();
        final List<String> consumes = new ArrayList<>();
        final List<String> params = new ArrayList<>();
        final List<String> headers = new ArrayList<>();
        String controller, declaringType, handler, language, project;
        Loc loc;

        /**
         * The caller supplies the module; project is not written.
         */
        JsonObject toJson(String module) {
            JsonObject o = new JsonObject();
            o.addProperty("module", module);
            o.add("paths", strings(paths));
            o.add("methods", strings(methods));
            o.add("produces", strings(produces));
            o.add("consumes", strings(consumes));
            o.add("params", strings(params));
            o.add("headers", strings(headers));
            o.addProperty("controller", Names.display(controller));
            o.addProperty("declaringType", Names.display(declaringType));
            o.addProperty("handler", handler);
            if (loc != null) {
                o.addProperty("uri", loc.uri);
                o.add("range", loc.range());
            }
            o.addProperty("language", language);
            return o;
        }
    }

    /** A configuration key read by the code, with the default it falls back to. */
    static final class KeyUse {
        String key, defaultValue;
        /** Where the key is read. */
        Loc loc;
        /** The string literal holding the key, for a value annotation. */
        Loc literal;
    }

    /** A configuration property declared by a properties class in source. */
    static final class SourceProperty {
        String name, type, description, defaultValue, sourceType;
        boolean deprecated, map;
        Loc loc;
    }
}
