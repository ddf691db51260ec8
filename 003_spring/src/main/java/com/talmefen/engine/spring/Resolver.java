package com.talmefen.engine.spring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given parsed facts for a multi-module workspace, computes for each project the
 * bean environment it would see, and resolves every injection against the
 * environments that deploy it.
 *
 * <p>Talks to the outside world only through {@link Oracle}, which the host
 * implements with its indexes.</p>
 */
final class Resolver {
    private static final String DATA_REPOSITORY = "org.springframework.data.repository.Repository";
    private static final String NO_REPOSITORY_BEAN = "org.springframework.data.repository.NoRepositoryBean";

    /** Everything the host knows about one project directory. */
    static final class ProjectInput {
        String name;                 // qualified display name
        final List<String> dependencies = new ArrayList<>();   // qualified names of module deps
        final List<Facts> facts = new ArrayList<>();
        final List<Facts.BeanDef> library = new ArrayList<>(); // beans from this project's JARs
        Set<String> activeProfiles;  // null = unknown
        String module;               // Maven module this directory compiles into, when applicable
    }

    /** Project information the resolver needs but doesn't hold itself. */
    interface Oracle {
        /** An XML configuration file's beans, loaded in a context made of {@code contextModules}. */
        Facts xml(String resourcePath, Collection<String> contextModules);
        /** Whether module {@code root}'s classpath has an interface implemented by a library proxy. */
        boolean proxyInterface(String root, String type);
        /** Whether module {@code root}'s classpath defines this type as a component. */
        boolean libraryComponent(String root, String type);
    }

    /** The recomputed result of one full pass. */
    static final class Result {
        final Map<String, Context> contexts = new LinkedHashMap<>();          // project name -> env
        final List<Facts.InjectionPoint> injections = new ArrayList<>();      // all injections, resolved in place
        final Map<String, List<Facts.InjectionPoint>> usages = new HashMap<>(); // bean id -> places it is injected
        final Map<String, JsonArray> diagnostics = new LinkedHashMap<>();    // file uri -> diagnostics
    }

    /** The bean environment of one project. */
    static final class Context {
        String root;                                              // module whose classpath defines it
        final Set<String> projects = new LinkedHashSet<>();       // modules on that classpath
        boolean bootable;                                              // runs as an application
        boolean scanAll;                                      // no scan root: everything is in scope
        final Set<String> scanPackages = new LinkedHashSet<>();        // where components may live
        final Set<String> mapperPackages = new LinkedHashSet<>();      // where mapper interfaces may live
        final List<Facts.BeanDef> beans = new ArrayList<>();      // the deployed environment
        final List<Facts.BeanDef> library = new ArrayList<>();    // beans from the root project's JARs
        final List<Facts.Endpoint> endpoints = new ArrayList<>();
        final List<Facts.ScanSpec> applications = new ArrayList<>();
        final Map<String, List<Facts.BeanDef>> byType = new HashMap<>();  // assignable type -> candidates
        final Map<String, List<Facts.BeanDef>> byName = new HashMap<>();
        final List<Facts.BeanDef> unscanned = new ArrayList<>();  // components present on this context's classpath but never scanned
        Set<String> activeProfiles;
        final Set<Facts.BeanDef> inactive = Collections
                .newSetFromMap(new IdentityHashMap<>());
        final Set<String> classes = new LinkedHashSet<>();        // anything compiled here
        final Set<String> xmlFiles = new LinkedHashSet<>();       // XML configuration files loaded here

        boolean active(Facts.BeanDef b) { return !inactive.contains(b); }

        /**
         * A bean counts as conditional when it has conditions, comes from a library, or has
         * profiles while the active profiles are unknown.
         */
        boolean conditional(Facts.BeanDef b) {
            return !b.conditions.isEmpty()
                || "library".equals(b.kind)
                || (!b.profiles.isEmpty() && activeProfiles == null);
        }
    }

    Resolver(Map<String, ProjectInput> projects, Oracle oracle) {
        this.projects = projects;
        this.oracle = oracle;
    }

    /** Run the whole resolution pass over the workspace. */
    Result resolve() {
        Result result = new Result();
        for (String name : projects.keySet()) result.contexts.put(name, context(name));

        // Resolve every injection against each top-level context (one no other
        // project depends on) whose classpath includes the injection's project.
        Set<String> dependedOn = new HashSet<>();
        projects.values().forEach(p -> dependedOn.addAll(p.dependencies));
        List<Context> tops = new ArrayList<>();
        for (Context c : result.contexts.values()) if (!dependedOn.contains(c.root)) tops.add(c);

        for (ProjectInput p : projects.values()) {
            List<Context> relevant = new ArrayList<>();
            for (Context c : tops) if (c.projects.contains(p.name)) relevant.add(c);
            for (Facts f : p.facts) {
                for (Facts.InjectionPoint i : f.injections) {
                    resolve(i, relevant);
                    result.injections.add(i);
                    for (Facts.BeanDef b : i.beans)
                        result.usages.computeIfAbsent(b.id(), k -> new ArrayList<>()).add(i);
                    JsonObject d = diagnostic(i);
                    if (d != null && i.loc != null)
                        result.diagnostics.computeIfAbsent(i.loc.uri, k -> new JsonArray()).add(d);
                }
            }
        }
        return result;
    }

    /** Transitive dependency closure: the modules whose classes share this classpath. */
    private Set<String> closure(String root) {
        Set<String> out = new LinkedHashSet<>();
        Deque<String> work = new ArrayDeque<>(); work.add(root);
        while (!work.isEmpty()) {
            String n = work.pop();
            ProjectInput p = projects.get(n);
            // Unknown project names and already-visited ones are skipped, so cycles and dangling
            // dependencies end the walk.
            if (p == null || !out.add(n)) continue;
            work.addAll(p.dependencies);
        }
        return out;
    }

    /**
     * The bean environment of one project: the components its scan roots reach,
     * the classes and XML files they import, the {@code @Bean} methods of the
     * classes in the context, repository and mapper proxies, and the root
     * project's library beans.
     */
    Context context(String root) {
        Context c = new Context();
        c.root = root;
        c.projects.addAll(closure(root));
        List<Facts> all = new ArrayList<>();
        for (String n : c.projects) all.addAll(projects.get(n).facts);

        List<Facts.BeanDef> components = new ArrayList<>(), methods = new ArrayList<>(),
                interfaces = new ArrayList<>();
        List<Facts.ScanSpec> scans = new ArrayList<>();
        // The classes and XML resources a class imports, outer classes of nested
        // ones, configuration classes, and the properties classes enabled somewhere.
        Map<String, Set<String>> imports = new HashMap<>(), resources = new HashMap<>();
        Map<String, String> enclosing = new HashMap<>();
        Set<String> configurations = new HashSet<>(), enabledProperties = new HashSet<>();
        for (Facts f : all) {
            for (Facts.BeanDef b : f.beans) {
                if (b.method != null) { methods.add(b); continue; }
                components.add(b);
                if (b.configuration) configurations.add(b.declaringType);
            }
            interfaces.addAll(f.interfaces);
            scans.addAll(f.scans);
            f.imports.forEach((k, v) -> imports.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v));
            f.importResources.forEach((k, v) -> resources.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v));
            enclosing.putAll(f.enclosing);
            enabledProperties.addAll(f.enabledProperties);
        }
        Set<String> seeds = new LinkedHashSet<>();
        for (Facts.ScanSpec s : scans) if (s.application) {
            seeds.add(s.declaringType);
            c.applications.add(s);
        }
        // Without an application class, plain component scans become the seeds.
        if (seeds.isEmpty())
            for (Facts.ScanSpec s : scans) if ("componentScan".equals(s.kind)) seeds.add(s.declaringType);
        c.bootable = !seeds.isEmpty();
        // With no seeds at all every component counts as scanned; loading XML later turns this
        // off.
        c.scanAll = seeds.isEmpty();   // library: everything is activated, no gate
        c.classes.addAll(seeds);

        // Closure: class imports, XML imports, and new scan roots feed each other.
        List<Facts> xmlFacts = new ArrayList<>();
        Set<Facts.BeanDef> in = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean changed = true;
        // Fixed-point loop: each round may add scan packages, classes or XML files that let the
        // next round take in more, so it repeats until a whole round changes nothing.
        while (changed) {
            changed = false;
            // Only scan specs declared by classes already in the context contribute packages.
            for (Facts.ScanSpec s : scans) if (c.classes.contains(s.declaringType))
                changed |= ("mapperScan".equals(s.kind) ? c.mapperPackages : c.scanPackages).addAll(s.packages);
            for (Facts x : xmlFacts) for (Facts.ScanSpec s : x.scans)
                changed |= ("mapperScan".equals(s.kind) ? c.mapperPackages : c.scanPackages).addAll(s.packages);

            // Components already taken in and abstract classes are skipped; the identity set keeps
            // equal-looking definitions from distinct files separate.
            for (Facts.BeanDef b : components) if (!in.contains(b) && !b.isAbstract)
                if (c.classes.contains(b.declaringType) || c.scanAll || inPackages(b.packageName, c.scanPackages)
                        // Properties holders are always taken in.
                        || "properties".equals(b.kind)
                        // A configuration class nested in a class already in the context.
                        || (enclosing.containsKey(b.declaringType) && b.configuration
                        && c.classes.contains(enclosing.get(b.declaringType)))) {
                    in.add(b);
                    c.classes.add(b.declaringType);
                    changed = true;
                }

            // Iterates over a copy because the loop adds to c.classes.
            for (String cls : new ArrayList<>(c.classes)) {
                Set<String> imported = imports.get(cls);
                if (imported != null) changed |= c.classes.addAll(imported);
                for (String location : resources.getOrDefault(cls, Set.of()))
                    changed |= loadXml(c, location, xmlFacts);
            }
            // An index loop is used because loadXml appends to xmlFacts while it is being walked,
            // so newly loaded files are visited in the same pass.
            for (int i = 0; i < xmlFacts.size(); i++) {
                for (Set<String> more : xmlFacts.get(i).importResources.values())
                    for (String location : more) changed |= loadXml(c, location, xmlFacts);
            }
        }
        for (Facts.BeanDef b : components) {
            if (in.contains(b)) c.beans.add(b);
            // On the classpath but in no scanned package.
            else if (!b.isAbstract) c.unscanned.add(b);
        }
        for (Facts.BeanDef b : methods) if (c.classes.contains(b.declaringType)) c.beans.add(b);
        for (Facts x : xmlFacts) c.beans.addAll(x.beans);

        // Spring Data repositories and @MapperScan mappers are Spring proxies.
        for (Facts.BeanDef b : interfaces) {
            // A data repository extends the repository base, is not marked @NoRepositoryBean and
            // is not the base itself.
            boolean data = b.assignable.contains(DATA_REPOSITORY)
                    && !b.conditions.contains(NO_REPOSITORY_BEAN)
                    && !DATA_REPOSITORY.equals(b.type);
            boolean mapper = "mapper".equals(b.kind) || inPackages(b.packageName, c.mapperPackages);
            if (!data && !mapper) continue;
            // The proxy is a copy, so changing its kind and conditions leaves the interface's own
            // definition untouched.
            Facts.BeanDef r = copy(b);
            r.kind = data ? "dataRepository" : "mapper";
            r.conditions.remove(NO_REPOSITORY_BEAN);
            c.beans.add(r);
        }

        // Enabled properties classes not already in the environment.
        for (Facts.BeanDef b : components)
            if ("properties".equals(b.kind) && enabledProperties.contains(b.declaringType) && !c.beans.contains(b))
                c.beans.add(b);

        ProjectInput rootProject = projects.get(root);
        c.library.addAll(rootProject.library);
        c.activeProfiles = rootProject.activeProfiles;

        // Beans outside the active profiles stay in beans but are not indexed, so they can never
        // be candidates; with unknown profiles every bean is indexed.
        for (Facts.BeanDef b : c.beans) {
            if (c.activeProfiles != null && !Profiles.matches(b.profiles, c.activeProfiles))
                c.inactive.add(b);
            else index(c, b);
        }
        // Library beans are indexed without any profile check.
        for (Facts.BeanDef b : c.library) index(c, b);

        for (Facts f : all) for (Facts.Endpoint e : f.endpoints)
            if (c.classes.contains(e.controller)) c.endpoints.add(e);
        return c;
    }

    /** Merge one XML configuration file into the context once; returns whether it was newly loaded. */
    private boolean loadXml(Context c, String location, List<Facts> xmlFacts) {
        // A file already attempted is never loaded again, even if the oracle returned null for it
        // the first time.
        if (!c.xmlFiles.add(location)) return false;
        Facts x = oracle.xml(location, c.projects);
        if (x == null) return false;
        xmlFacts.add(x);
        // Loading a configuration file means the context runs and loads only what it names, so the
        // gate on scanning comes back on.
        c.bootable = true;   // a configuration file means there is a runtime
        c.scanAll = false;   // and it names what it loads
        for (Facts.BeanDef b : x.beans) if (b.declaringType != null) c.classes.add(b.declaringType);
        return true;
    }

    private static Facts.BeanDef copy(Facts.BeanDef b) {
        Facts.BeanDef r = new Facts.BeanDef();
        r.name = b.name;
        r.aliases.addAll(b.aliases);
        r.type = b.type;
        r.assignable.addAll(b.assignable);
        r.parameterized.putAll(b.parameterized);
        r.kind = b.kind;
        r.stereotype = b.stereotype;
        r.declaringType = b.declaringType;
        r.packageName = b.packageName;
        r.loc = b.loc;
        r.language = b.language;
        r.project = b.project;
        r.primary = b.primary;
        // The copy stands for a proxy of the interface.
        r.isInterface = true;
        r.qualifiers.addAll(b.qualifiers);
        r.profiles.addAll(b.profiles);
        r.conditions.addAll(b.conditions);
        return r;
    }

    // ----------------------------------------------------------- matching

    private static void index(Context c, Facts.BeanDef b) {
        for (String t : b.assignable) c.byType.computeIfAbsent(t, k -> new ArrayList<>()).add(b);
        c.byName.computeIfAbsent(b.name, k -> new ArrayList<>()).add(b);
        for (String a : b.aliases) c.byName.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
    }

    static boolean inPackages(String pkg, Collection<String> packages) {
        // Types in no package never match a package filter.
        if (pkg == null) return false;
        // An empty package string means the default package root and matches everything; the "."
        // suffix keeps "com.a" from matching "com.ab".
        for (String p : packages) if (p.isEmpty() || pkg.equals(p) || pkg.startsWith(p + ".")) return true;
        return false;
    }

    // ----------------------------------------------------- DI semantics

    /** One context's verdict on one injection point, before merging. */
    private static final class Outcome {
        String status;
        final List<Facts.BeanDef> beans = new ArrayList<>();
        String note;
    }

    /** Types that exist with no declaration anywhere. */
    static final Set<String> IMPLICIT = Set.of(
        "org.springframework.beans.factory.BeanFactory",
        "org.springframework.beans.factory.ListableBeanFactory",
        "org.springframework.beans.factory.HierarchicalBeanFactory",
        "org.springframework.beans.factory.config.ConfigurableBeanFactory",
        "org.springframework.beans.factory.config.ConfigurableListableBeanFactory",
        "org.springframework.beans.factory.config.AutowireCapableBeanFactory",
        "org.springframework.beans.factory.InjectionPoint",
        "org.springframework.beans.factory.config.DependencyDescriptor",
        "org.springframework.context.ApplicationContext",
        "org.springframework.context.ConfigurableApplicationContext",
        "org.springframework.context.ApplicationEventPublisher",
        "org.springframework.context.MessageSource",
        "org.springframework.context.event.ApplicationEventMulticaster",
        "org.springframework.context.LifecycleProcessor",
        "org.springframework.core.io.ResourceLoader",
        "org.springframework.core.io.support.ResourcePatternResolver",
        "org.springframework.core.env.Environment",
        "org.springframework.core.env.ConfigurableEnvironment",
        "org.springframework.core.env.PropertyResolver",
        "org.springframework.boot.ApplicationArguments",
        "org.springframework.web.context.WebApplicationContext",
        "org.springframework.web.context.request.WebRequest",
        "org.springframework.web.context.request.NativeWebRequest",
        "org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext",
        "jakarta.servlet.ServletContext",
        "jakarta.servlet.ServletRequest",
        "jakarta.servlet.ServletResponse",
        "jakarta.servlet.http.HttpServletRequest",
        "jakarta.servlet.http.HttpServletResponse",
        "jakarta.servlet.http.HttpSession",
        "javax.servlet.ServletContext",
        "javax.servlet.ServletRequest",
        "javax.servlet.ServletResponse",
        "javax.servlet.http.HttpServletRequest",
        "javax.servlet.http.HttpServletResponse",
        "javax.servlet.http.HttpSession");

    private void resolve(Facts.InjectionPoint i, List<Context> contexts) {
        // Cleared first so the beans from an earlier pass don't linger on the reused injection
        // point.
        i.beans.clear();
        if ("value".equals(i.annotation)) { i.status = "value"; return; }
        // Checks run in order: value injection, unparsed type, then types the framework supplies
        // itself.
        if (i.unresolved || i.type == null) { i.status = "unresolved"; return; }
        if (IMPLICIT.contains(i.type)) { i.status = "framework"; return; }
        // No context deploys this project's code.
        if (contexts.isEmpty()) { i.status = "unknown"; return; }

        // Prefer the contexts that contain the declaring class itself.
        List<Context> preferred = new ArrayList<>();
        // A context counts as preferred when it compiled the declaring class or deploys a
        // component assignable to it.
        for (Context c : contexts)
            if (c.classes.contains(i.declaringType)
                    || c.beans.stream().anyMatch(b -> b.method == null && b.assignable.contains(i.declaringType)))
                preferred.add(c);
        // Falls back to all relevant contexts when none holds the class.
        if (preferred.isEmpty()) preferred = contexts;

        List<Outcome> outcomes = new ArrayList<>();
        for (Context c : preferred) outcomes.add(resolveIn(i, c));

        // A field is resolved against every preferred context; its beans are the union.
        Set<Facts.BeanDef> beans = new LinkedHashSet<>();
        outcomes.forEach(o -> beans.addAll(o.beans));
        i.beans.addAll(beans);

        Outcome ambiguous = outcomes.stream().filter(o -> "ambiguous".equals(o.status)).findFirst().orElse(null);
        // allMatch over a non-empty list: "missing" is reported only when every preferred context
        // misses; one "unknown" or "optional" keeps the field quiet.
        boolean allMissing = outcomes.stream().allMatch(o -> "missing".equals(o.status));
        // Ambiguity in any one preferred context wins over resolutions elsewhere, and the reported
        // beans are that context's candidates, not the union.
        if (ambiguous != null) {
            i.status = "ambiguous";
            i.beans.clear();
            i.beans.addAll(ambiguous.beans);
            i.message = ambiguousMessage(i);
        } else if (allMissing) {
            i.status = "missing";
            i.message = "No bean of type '" + i.typeDisplay() + "'" + qualifierText(i) + " found"
                    + outcomes.stream().map(o -> o.note).filter(n -> n != null).findFirst()
                          .map(n -> ": " + n).orElse("");
        } else {
            // Best status across contexts: any resolution wins over any miss.
            String best = "unknown";
            // Fixed precedence order: a single context that resolves outweighs others that find
            // several, guess or give up, so one good deployment keeps the field from being
            // flagged.
            for (String s : List.of("resolved", "multiple", "possible", "optional", "unknown"))
                if (outcomes.stream().anyMatch(o -> s.equals(o.status))) { best = s; break; }
            i.status = best;
        }
    }

    private Outcome resolveIn(Facts.InjectionPoint i, Context c) {
        Outcome o = new Outcome();

        // @Resource first looks for a bean by its explicit name, or else the field's name.
        if ("resource".equals(i.annotation)) {
            // An explicit resource name takes precedence over the field name; if neither finds a
            // bean, matching falls through to by-type lookup.
            String name = i.resourceName != null ? i.resourceName : i.name;
            List<Facts.BeanDef> named = name == null ? List.of() : c.byName.getOrDefault(name, List.of());
            if (!named.isEmpty()) {
                o.status = "resolved";
                o.beans.addAll(named);
                return o;
            }
        }

        List<Facts.BeanDef> candidates = new ArrayList<>();
        for (Facts.BeanDef b : c.byType.getOrDefault(i.type, List.of()))
            if (b.autowireCandidate && genericMatch(i, b) && qualifies(i, b)) candidates.add(b);
        // Among several candidates, a class does not inject itself by type.
        if (candidates.size() > 1)
            candidates.removeIf(b -> b.method == null && i.declaringType.equals(b.declaringType));

        // Collection, map and array fields take every candidate, so zero candidates yields
        // "multiple" with no beans rather than "missing".
        if ("collection".equals(i.wrapper) || "map".equals(i.wrapper) || "array".equals(i.wrapper)) {
            o.status = "multiple";
            o.beans.addAll(candidates);
        } else if (candidates.isEmpty()) {
            // @Bean methods declared with a supertype of the field's type might return a match.
            for (String t : i.typeSupers)
                for (Facts.BeanDef b : c.byType.getOrDefault(t, List.of()))
                    if (b.type.equals(t) && b.method != null && qualifies(i, b)) o.beans.add(b);
            if (!o.beans.isEmpty()) {
                o.status = "possible";
            } else if (i.required && !"optional".equals(i.wrapper) && !"provider".equals(i.wrapper)) {
                // Missing is only claimed in a runnable context where no library
                // proxy or library component could supply the type.
                if (!c.bootable || oracle.proxyInterface(c.root, i.type) || oracle.libraryComponent(c.root, i.type)) {
                    o.status = "unknown";
                } else {
                    o.status = "missing";
                    // The first unscanned assignable component found is named in the note; later
                    // ones are skipped.
                    for (Facts.BeanDef b : c.unscanned)
                        if (b.assignable.contains(i.type)) {
                            o.note = Names.display(b.declaringType) + " is not in a scanned package";
                            break;
                        }
                }
            } else o.status = "optional";
        } else if (candidates.size() == 1) {
            o.status = "resolved";
            o.beans.add(candidates.get(0));
        } else {
            List<Facts.BeanDef> narrowed = narrow(i, candidates, c);
            // An empty narrowing never happens with the current narrow, which falls back to all
            // candidates; the guard keeps beans populated regardless.
            o.beans.addAll(narrowed.isEmpty() ? candidates : narrowed);
            // A provider wrapper defers the lookup, so several candidates are not an error at the
            // injection site.
            o.status = narrowed.size() == 1 || "provider".equals(i.wrapper) ? "resolved" : "ambiguous";
            // With at most one unconditional candidate, the conditions decide.
            if (narrowed.size() > 1
                    && narrowed.stream().filter(b -> !c.conditional(b)).count() < 2) o.status = "resolved";
        }
        return o;
    }

    /** primary -> non-fallback -> name -> unconditional only. */
    private static List<Facts.BeanDef> narrow(Facts.InjectionPoint i, List<Facts.BeanDef> candidates, Context c) {
        List<Facts.BeanDef> primary = candidates.stream().filter(b -> b.primary).toList();
        if (primary.size() == 1) return primary;
        // With three candidates where two are fallback, the one non-fallback bean wins.
        List<Facts.BeanDef> rest = candidates.stream().filter(b -> !b.fallback).toList();
        if (rest.size() == 1) return rest;
        if (i.name != null) {
            List<Facts.BeanDef> named = candidates.stream()
                    .filter(b -> i.name.equals(b.name) || b.aliases.contains(i.name)).toList();
            if (named.size() == 1) return named;
        }
        List<Facts.BeanDef> unconditional = candidates.stream().filter(b -> !c.conditional(b)).toList();
        if (unconditional.size() == 1) return unconditional;
        return candidates;
    }

    private static boolean qualifies(Facts.InjectionPoint i, Facts.BeanDef b) {
        // Each qualifier on the field must match the bean's qualifiers, its name or one of its
        // aliases; a field with no qualifiers accepts every bean.
        for (String q : i.qualifiers)
            if (!b.qualifiers.contains(q) && !q.equals(b.name) && !b.aliases.contains(q)) return false;
        return true;
    }

    /** The field's type arguments against the ones a candidate declares. */
    private static boolean genericMatch(Facts.InjectionPoint i, Facts.BeanDef b) {
        // Raw or non-generic fields match any candidate.
        if (i.fullType == null || i.fullType.indexOf('<') < 0) return true;
        String declared = b.parameterized.get(i.type);
        // A wildcard in the field type, or a candidate with no recorded arguments for this type,
        // is accepted rather than rejected.
        if (declared == null || i.fullType.contains("?")) return true;   // untracked narrowing: accept
        return declared.equals(i.fullType);
    }

    // ----------------------------------------------------- diagnostics

    private static String qualifierText(Facts.InjectionPoint i) {
        if (i.qualifiers.isEmpty()) return "";
        return " qualified '" + String.join("', '", i.qualifiers) + "'";
    }

    private static String ambiguousMessage(Facts.InjectionPoint i) {
        List<String> names = new ArrayList<>();
        for (Facts.BeanDef b : i.beans) names.add(b.name);
        return names.size() + " beans of type '" + i.typeDisplay() + "'" + qualifierText(i)
                + " match: " + String.join(", ", names)
                + ". Mark one @Primary, or choose one with @Qualifier";
    }

    /** An editor diagnostic for a missing or ambiguous injection, or null. */
    static JsonObject diagnostic(Facts.InjectionPoint i) {
        // Only missing and ambiguous injections with a location produce a diagnostic. Severity 2
        // is the editor protocol's warning level.
        if (!"missing".equals(i.status) && !"ambiguous".equals(i.status) || i.loc == null) return null;
        JsonObject d = new JsonObject();
        d.add("range", i.loc.range());
        d.addProperty("severity", 2);
        d.addProperty("source", "spring");
        d.addProperty("code", "missing".equals(i.status) ? "spring.missingBean" : "spring.ambiguousBean");
        d.addProperty("message", i.message);
        JsonArray fixes = fixes(i);
        if (!fixes.isEmpty()) {
            JsonObject data = new JsonObject();
            data.add("fixes", fixes);
            d.add("data", data);
        }
        return d;
    }

    /** Quick fixes for one injection. */
    static JsonArray fixes(Facts.InjectionPoint i) {
        JsonArray out = new JsonArray();
        JsonObject fix = i.fix;
        if (fix == null) return out;

        if ("ambiguous".equals(i.status) && fix.has("qualifierLine")) {
            Set<String> seen = new HashSet<>();
            for (Facts.BeanDef b : i.beans) {
                // Duplicate bean names are skipped. The size check runs after the add, so at most
                // six distinct names get a fix.
                if (!seen.add(b.name) || seen.size() > 6) continue;
                JsonArray edits = new JsonArray();
                // Assumes qualifierLine comes with qualifierCharacter, qualifierInline and indent;
                // a missing key makes get return null and the call throws.
                int line = fix.get("qualifierLine").getAsInt();
                int character = fix.get("qualifierCharacter").getAsInt();
                // An inline qualifier is followed by a space; otherwise the text ends with a
                // newline and the declaration's indent.
                String text = "@Qualifier(\"" + b.name + "\")"
                        + (fix.get("qualifierInline").getAsBoolean() ? " " : "\n" + fix.get("indent").getAsString());
                edits.add(edit(line, character, line, character, text));
                if (fix.has("importLine")) {
                    int il = fix.get("importLine").getAsInt();
                    // The import is inserted at column 0 of importLine, once in each fix.
                    edits.add(edit(il, 0, il, 0, "import " + QUALIFIER + ";\n"));
                }
                JsonObject f = new JsonObject();
                f.addProperty("title", "Inject '" + b.name + "' with @Qualifier");
                f.add("edits", edits);
                out.add(f);
            }
        }
        if ("missing".equals(i.status) && fix.has("autowired")) {
            JsonObject range = fix.getAsJsonObject("autowired");
            JsonArray edits = new JsonArray();
            JsonObject e = new JsonObject();
            e.add("range", range);
            e.addProperty("newText", "@Autowired(required = false)");
            edits.add(e);
            JsonObject f = new JsonObject();
            f.addProperty("title", "Make it optional: @Autowired(required = false)");
            f.add("edits", edits);
            out.add(f);
        }
        return out;
    }

    private static JsonObject edit(int line, int character, int endLine, int endCharacter, String text) {
        JsonObject e = new JsonObject();
        e.add("range", Loc.range(line, character, endLine, endCharacter));
        e.addProperty("newText", text);
        return e;
    }

    static final String QUALIFIER = "org.springframework.beans.factory.annotation.Qualifier";

    private final Map<String, ProjectInput> projects;
    private final Oracle oracle;
}
