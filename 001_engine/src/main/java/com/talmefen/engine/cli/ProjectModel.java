/*
 * Builds the final project model from the collected build data in the JSON model and writes
 * modules, sharedSourceRoots, libraries, gradleScripts, failedBuilds and unsupportedBuilds back
 * into that same object. assemble works in passes. The first pass walks every gradleBuilds entry:
 * it records failures, unsupported tool versions and script files, and creates one Mod per
 * project, indexed by build key and by output directory. Later passes model each Mod, decide which
 * module owns each source root, and group the unowned roots as shared roots. Libraries are
 * deduplicated by file in one map shared by all modules, and the JSON helpers at the end treat
 * missing or wrongly typed members as null or empty.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Assembles the modules, shared source roots, libraries, build scripts and
 * failed or unsupported builds of the project model from the collected builds.
 */
final class ProjectModel {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ProjectModel() {
    }

    /**
     * Per-project state carried across the passes of assemble; out is the module's emitted JSON,
     * filled in the second pass and annotated again when roots are marked shared or owned.
     */
    private static final class Mod {
        String id;
        JsonObject gradleBuild;
        JsonObject build;
        JsonObject project;
        Path contentRoot;
        final JsonObject out = new JsonObject();
    }

    /**
     * Mutates model in place and requires a rootDir string, since
     * model.get("rootDir").getAsString() throws when the member is absent.
     */
    static void assemble(JsonObject model) {
        File folder = new File(model.get("rootDir").getAsString());
        List<Mod> mods = new ArrayList<>();
        // Keys have the form buildId|key|gradlePath, with key taken from buildKeys; resolve
        // rebuilds the same form from a dependency's build and path to find the target module.
        Map<String, Mod> byBuildKey = new HashMap<>();
        // Maps each class and resource output directory to the module producing it; when two
        // modules report the same directory, the later one replaces the earlier.
        Map<String, Mod> byOutputDir = new HashMap<>();
        JsonArray failed = new JsonArray();
        JsonArray unsupported = new JsonArray();
        JsonArray scripts = new JsonArray();

        for (JsonElement g : array(model, "gradleBuilds")) {
            JsonObject gradleBuild = g.getAsJsonObject();
            String buildId = string(gradleBuild, "id");
            // Script files are listed for every build, whatever its status, so failed builds still
            // contribute their scripts.
            scripts.add(scripts(gradleBuild));
            String status = string(gradleBuild, "status");
            String version = maven(gradleBuild)
                    ? string(gradleBuild, "mavenVersion") : string(gradleBuild, "gradleVersion");
            // A non-null note means the tool version is unsupported; such a build is still modeled
            // and can appear in both unsupportedBuilds and failedBuilds.
            String note = maven(gradleBuild) ? Support.maven(version) : Support.gradle(version);
            if (note != null) {
                JsonObject u = new JsonObject();
                u.addProperty("build", buildId);
                u.addProperty("rootDir", string(gradleBuild, "rootDir"));
                u.addProperty("tool", maven(gradleBuild) ? "maven" : "gradle");
                u.addProperty("version", version);
                u.addProperty("note", note);
                unsupported.add(u);
            }
            // Failed and stale builds share failedBuilds and are told apart by the stale flag set
            // below.
            if ("failed".equals(status) || "stale".equals(status)) {
                JsonObject f = new JsonObject();
                f.addProperty("build", buildId);
                f.addProperty("rootDir", string(gradleBuild, "rootDir"));
                // For Maven builds this field carries the Maven version with a "maven-" prefix, so
                // consumers reading only gradleVersion can still tell the tool.
                f.addProperty("gradleVersion",
                        maven(gradleBuild) ? "maven-" + string(gradleBuild, "mavenVersion")
                                : string(gradleBuild, "gradleVersion"));
                f.addProperty("tool", maven(gradleBuild) ? "maven" : "gradle");
                f.addProperty("javaHome", string(gradleBuild, "gradleJavaHome"));
                f.addProperty("reason", string(gradleBuild, "reason"));
                if (gradleBuild.has("needsJdk")) {
                    f.add("needsJdk", gradleBuild.get("needsJdk"));
                }
                f.addProperty("error", string(gradleBuild, "error"));
                f.addProperty("stale", "stale".equals(status));
                failed.add(f);
            }
            for (JsonElement b : array(gradleBuild, "builds")) {
                JsonObject build = b.getAsJsonObject();
                String kind = string(build, "kind");
                // Module ids are namespaced by build: a root build uses the bare build id, while
                // an included build appends its name, so build "b1", included build "lib" and path
                // ":core" give "b1/lib:core".
                String prefix = "root".equals(kind)
                        ? buildId : buildId + "/" + string(build, "name");
                for (JsonElement p : array(build, "projects")) {
                    JsonObject project = p.getAsJsonObject();
                    Mod mod = new Mod();
                    String path = string(project, "path");
                    // A root project (path ":") or a project without a path takes the prefix
                    // alone, so the root project of build "b1" gets id "b1".
                    mod.id = ":".equals(path) || path == null ? prefix : prefix + path;
                    mod.gradleBuild = gradleBuild;
                    mod.build = build;
                    mod.project = project;
                    // projectDir is required; Path.of throws on a null string. Normalizing here
                    // lets the later startsWith and getNameCount comparisons work on clean paths.
                    mod.contentRoot = Path.of(string(project, "projectDir")).normalize();
                    mods.add(mod);
                    // Registering under every alias from buildKeys lets a dependency entry name an
                    // included build by directory name or build name, with or without a leading
                    // colon.
                    for (String key : buildKeys(build)) {
                        byBuildKey.put(buildId + "|" + key + "|" + path, mod);
                    }
                    for (JsonElement s : array(project, "sourceSets")) {
                        JsonObject output = object(s.getAsJsonObject(), "output");
                        for (String dir : strings(output, "classesDirs")) {
                            byOutputDir.put(dir, mod);
                        }
                        String resources = string(output, "resourcesDir");
                        if (resources != null) {
                            byOutputDir.put(resources, mod);
                        }
                    }
                }
            }
        }

        // Keyed by library file path in first-seen order, and filled by library() while the
        // dependencies of every module are resolved.
        Map<String, JsonObject> libraries = new LinkedHashMap<>();
        // Source roots may be claimed by several modules; ownership is decided
        // after every module has been modeled.
        Map<String, Set<String>> rootUsers = new LinkedHashMap<>();
        // Keeps the first module's root entry for each directory; shared roots copy type and
        // languages from it.
        Map<String, JsonObject> rootInfo = new HashMap<>();
        for (Mod mod : mods) {
            mod.out.addProperty("id", mod.id);
            mod.out.addProperty("name", string(mod.project, "name"));
            mod.out.addProperty("build", string(mod.gradleBuild, "id"));
            mod.out.addProperty("tool", maven(mod.gradleBuild) ? "maven" : "gradle");
            mod.out.addProperty("buildKind", string(mod.build, "kind"));
            mod.out.addProperty("includedBuild",
                    "root".equals(string(mod.build, "kind")) ? null : string(mod.build, "name"));
            mod.out.addProperty("gradlePath", string(mod.project, "path"));
            mod.out.addProperty("contentRoot", mod.contentRoot.toString());
            mod.out.addProperty("buildFile", string(mod.project, "buildFile"));

            // Resolving dependencies in this loop relies on byBuildKey and byOutputDir, which the
            // first pass has fully populated.
            JsonArray roots = sourceRoots(mod);
            mod.out.add("sourceRoots", roots);
            for (JsonElement r : roots) {
                JsonObject root = r.getAsJsonObject();
                // Generated roots are left out of ownership and sharing entirely; the final pass
                // marks them as not shared.
                if ("generated".equals(string(root, "type"))) {
                    continue;
                }
                String dir = string(root, "dir");
                rootUsers.computeIfAbsent(dir, k -> new LinkedHashSet<>()).add(mod.id);
                rootInfo.putIfAbsent(dir, root);
            }
            mod.out.add("excludedDirs", excluded(mod));
            mod.out.add("dependencies", dependencies(mod, byBuildKey, byOutputDir, libraries));
            mod.out.add("jdk", jdk(mod));
        }

        // A source root belongs to the deepest module whose content root contains
        // it, provided that module uses it; the rest become shared source roots.
        Map<String, String> owners = new HashMap<>();
        Map<String, Mod> byId = new HashMap<>();
        for (Mod mod : mods) {
            byId.put(mod.id, mod);
        }
        // Example: modules with content roots /p and /p/app both list /p/app/src/main/java. /p/app
        // is deeper, so it owns the root, while /p simply uses it. If only /p listed that root,
        // the deepest module would not be a user, so the root stays unowned and becomes shared.
        // Path.startsWith compares whole name elements, so /p/application is not inside /p/app.
        for (Map.Entry<String, Set<String>> e : rootUsers.entrySet()) {
            Path dir = Path.of(e.getKey());
            Mod deepest = null;
            for (Mod mod : mods) {
                if (dir.startsWith(mod.contentRoot)
                        && (deepest == null || mod.contentRoot.getNameCount() > deepest.contentRoot.getNameCount())) {
                    deepest = mod;
                }
            }
            // A root outside every content root has no deepest module and also becomes shared.
            if (deepest != null && e.getValue().contains(deepest.id)) {
                owners.put(e.getKey(), deepest.id);
            }
        }

        JsonArray shared = new JsonArray();
        // Unowned roots are grouped under a common base directory, each base
        // getting a name distinct from module ids and other bases.
        Map<Path, String> sharedNames = new LinkedHashMap<>();
        Set<String> takenNames = new LinkedHashSet<>();
        // Seeding the taken names with all module ids keeps a shared-root name from colliding with
        // a module id.
        for (Mod mod : mods) {
            takenNames.add(mod.id);
        }
        for (Map.Entry<String, Set<String>> e : rootUsers.entrySet()) {
            if (owners.containsKey(e.getKey())) {
                continue;
            }
            Path dir = Path.of(e.getKey());
            Path base = sharedBase(dir);
            // computeIfAbsent gives one name per base directory, so several unowned roots under
            // the same base share one name and one contentRoot.
            String name = sharedNames.computeIfAbsent(base,
                    sharedDir -> unique(takenNames, sharedName(folder.toPath(), sharedDir)));
            JsonObject info = rootInfo.get(e.getKey());
            JsonObject root = new JsonObject();
            root.addProperty("dir", e.getKey());
            root.addProperty("type", string(info, "type"));
            root.add("languages", info.get("languages"));
            // exists is re-checked on disk here rather than copied from the module's root entry.
            root.addProperty("exists", Files.isDirectory(dir));
            root.addProperty("name", name);
            root.addProperty("contentRoot", base.toString());
            JsonArray users = new JsonArray();
            e.getValue().forEach(users::add);
            root.add("modules", users);
            shared.add(root);
        }
        // Annotates each module's own root entries. shared is true when no owner was found, and
        // owner is written only when a different module owns the directory, so an owner's own
        // entries carry no owner field.
        for (Mod mod : mods) {
            for (JsonElement r : mod.out.getAsJsonArray("sourceRoots")) {
                JsonObject root = r.getAsJsonObject();
                if ("generated".equals(string(root, "type"))) {
                    root.addProperty("shared", false);
                    continue;
                }
                String owner = owners.get(string(root, "dir"));
                root.addProperty("shared", owner == null);
                if (owner != null && !owner.equals(mod.id)) {
                    root.addProperty("owner", owner);
                }
            }
        }

        // Gson's add replaces any existing member with the same name, so running assemble again
        // overwrites the earlier results.
        JsonArray modules = new JsonArray();
        mods.forEach(m -> modules.add(m.out));
        JsonArray libs = new JsonArray();
        libraries.values().forEach(libs::add);
        model.add("modules", modules);
        model.add("sharedSourceRoots", shared);
        model.add("libraries", libs);
        model.add("gradleScripts", scripts);
        model.add("failedBuilds", failed);
        model.add("unsupportedBuilds", unsupported);
    }

    /**
     * Returns one entry per normalized directory for the module, typed as main, test, resources,
     * test-resources or generated according to the root kind and whether its source set is a test
     * source set.
     */
    private static JsonArray sourceRoots(Mod mod) {
        Set<String> tests = testSourceSets(mod.project);
        Map<String, JsonObject> byDir = new LinkedHashMap<>();
        // Emit every source root before any resource root, so a directory listed
        // both as sources and as resources keeps its source entry.
        for (boolean resources : new boolean[]{false, true}) {
            for (JsonElement s : array(mod.project, "sourceSets")) {
                JsonObject sourceSet = s.getAsJsonObject();
                String name = string(sourceSet, "name");
                boolean test = tests.contains(name);
                for (JsonElement r : array(sourceSet, "roots")) {
                    JsonObject root = r.getAsJsonObject();
                    String kind = string(root, "kind");
                    // Each of the two passes skips the roots that belong to the other pass.
                    if ("resource".equals(kind) != resources) {
                        continue;
                    }
                    // String.valueOf turns a missing kind into "null", which falls to the default
                    // case instead of throwing inside the switch.
                    String type = switch (String.valueOf(kind)) {
                        case "generated" -> "generated";
                        case "resource" -> test ? "test-resources" : "resources";
                        default -> test ? "test" : "main";
                    };
                    // Normalizing means spellings such as a/./b and a/b collapse to one entry. The
                    // first source set to list a directory keeps it, and later listings are
                    // dropped.
                    String dir = Path.of(string(root, "dir")).normalize().toString();
                    if (byDir.containsKey(dir)) {
                        continue;
                    }
                    JsonObject out = new JsonObject();
                    out.addProperty("dir", dir);
                    out.addProperty("type", type);
                    out.addProperty("sourceSet", name);
                    // Only generated roots carry an explicit test flag, because their type does
                    // not say whether they belong to tests.
                    if ("generated".equals(kind)) {
                        out.addProperty("test", test);
                    }
                    out.add("languages",
                            root.has("languages") ? root.get("languages") : new JsonArray());
                    // A reported exists value is preferred over checking the disk.
                    out.addProperty("exists", root.has("exists")
                            ? root.get("exists").getAsBoolean() : Files.isDirectory(Path.of(dir)));
                    byDir.put(dir, out);
                }
            }
        }
        JsonArray out = new JsonArray();
        byDir.values().forEach(out::add);
        return out;
    }


    /**
     * The directory a shared source root is grouped under: the parent of a
     * {@code src} directory found within three levels up from {@code dir},
     * else {@code dir} itself.
     */
    static Path sharedBase(Path dir) {
        // Looks at dir, its parent and its grandparent (up = 0, 1, 2). For example,
        // /r/lib/src/main/java finds src at the third step and returns /r/lib.
        Path p = dir;
        for (int up = 0; up < 3 && p != null; up++, p = p.getParent()) {
            if (p.getFileName() != null && p.getFileName().toString().equals("src")) {
                // For a relative path such as src/main/java, the src element has no parent, so dir
                // itself is used.
                return p.getParent() != null ? p.getParent() : dir;
            }
        }
        return dir;
    }

    /** A display name for a shared base: its path relative to {@code folder}, else its leaf name. */
    static String sharedName(Path folder, Path base) {
        // Separators are turned into '/', so folder /r and base /r/lib/common give "lib/common". A
        // base equal to folder or outside it falls back to its leaf name, or to "shared" when it
        // has no file name.
        if (base.startsWith(folder) && !base.equals(folder)) {
            return folder.relativize(base).toString().replace(File.separatorChar, '/');
        }
        return base.getFileName() == null ? "shared" : base.getFileName().toString();
    }

    // Suffix a name when it is already taken, by a module id or an earlier shared root.
    private static String unique(Set<String> taken, String name) {
        // Tries name, then name-2, name-3 and so on; with "lib" and "lib-2" taken, the result is
        // "lib-3". The chosen name is added to taken, so later calls see it.
        String candidate = name;
        int i = 2;
        while (taken.contains(candidate)) {
            candidate = name + "-" + i;
            i++;
        }
        taken.add(candidate);
        return candidate;
    }

    /**
     * Maven modules exclude a single directory: the reported buildDir, or contentRoot/target when
     * none is reported.
     */
    private static JsonArray excluded(Mod mod) {
        Set<String> dirs = new LinkedHashSet<>();
        if (maven(mod.gradleBuild)) {
            String buildDir = string(mod.project, "buildDir");
            dirs.add(buildDir != null ? Path.of(buildDir).normalize().toString()
                    : mod.contentRoot.resolve("target").toString());
            JsonArray out = new JsonArray();
            dirs.forEach(out::add);
            return out;
        }

        // Gradle's build directory, plus .gradle for the root project.
        dirs.add(mod.contentRoot.resolve("build").toString());
        if (":".equals(string(mod.project, "path"))) {
            dirs.add(mod.contentRoot.resolve(".gradle").toString());
        }
        // The reported buildDir is only excluded when it lies inside this module.
        String buildDir = string(mod.project, "buildDir");
        // The startsWith check uses the path as reported, so a buildDir outside the content root,
        // or one written with ../ segments, is not excluded.
        if (buildDir != null && Path.of(buildDir).startsWith(mod.contentRoot)) {
            dirs.add(Path.of(buildDir).normalize().toString());
        }
        // Class and resource output directories inside the content root that
        // are not already covered by an excluded directory.
        for (JsonElement s : array(mod.project, "sourceSets")) {
            JsonObject output = object(s.getAsJsonObject(), "output");
            List<String> outputs = new ArrayList<>(strings(output, "classesDirs"));
            if (string(output, "resourcesDir") != null) {
                outputs.add(string(output, "resourcesDir"));
            }
            for (String o : outputs) {
                Path p = Path.of(o).normalize();
                // Example: with /m/build already excluded, /m/build/classes/java/main is skipped
                // as covered, but /m/out/main is added.
                if (p.startsWith(mod.contentRoot)
                        && dirs.stream().noneMatch(d -> p.startsWith(Path.of(d)))) {
                    dirs.add(p.toString());
                }
            }
        }
        JsonArray out = new JsonArray();
        dirs.forEach(out::add);
        return out;
    }

    /**
     * Collects every resolved reference from each source set's classpaths, then splits them into
     * disjoint scopes. compile holds refs on both main classpaths, provided holds refs on the main
     * compile classpath only, runtime holds refs on the main runtime classpath only, and test
     * holds refs found only on test classpaths.
     */
    private static JsonObject dependencies(Mod mod, Map<String, Mod> byBuildKey,
                                           Map<String, Mod> byOutputDir, Map<String, JsonObject> libraries) {
        Set<String> tests = testSourceSets(mod.project);
        Map<String, JsonObject> refs = new LinkedHashMap<>();
        Set<String> mainCompile = new LinkedHashSet<>();
        Set<String> mainRuntime = new LinkedHashSet<>();
        Set<String> test = new LinkedHashSet<>();
        for (JsonElement s : array(mod.project, "sourceSets")) {
            JsonObject sourceSet = s.getAsJsonObject();
            boolean isTest = tests.contains(string(sourceSet, "name"));
            for (String classpath : new String[]{"compileClasspath", "runtimeClasspath"}) {
                // Every classpath of a test source set feeds the single test set, so test compile
                // and test runtime are not told apart.
                Set<String> into = isTest ? test : ("compileClasspath".equals(classpath)
                        ? mainCompile : mainRuntime);
                for (JsonElement e : array(sourceSet, classpath)) {
                    for (JsonObject ref : resolve(mod, e.getAsJsonObject(),
                            byBuildKey, byOutputDir, libraries)) {
                        String key = string(ref, "kind") + "|" + string(ref, "id");
                        // Keys join kind and id, so a module and a library with the same id stay
                        // distinct. putIfAbsent keeps the first ref object and its first-seen
                        // position in the output order.
                        refs.putIfAbsent(key, ref);
                        into.add(key);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("compile", select(refs, k -> mainCompile.contains(k) && mainRuntime.contains(k)));
        out.add("provided", select(refs, k -> mainCompile.contains(k) && !mainRuntime.contains(k)));
        out.add("runtime", select(refs, k -> !mainCompile.contains(k) && mainRuntime.contains(k)));
        // A ref on any main classpath never appears under test, even when test source sets also
        // use it.
        out.add("test", select(refs, k -> test.contains(k) && !mainCompile.contains(k)
                && !mainRuntime.contains(k)));
        return out;
    }

    /**
     * Iterates refs in insertion order, so each scope lists dependencies in the order they were
     * first met.
     */
    private static JsonArray select(Map<String, JsonObject> refs, Predicate<String> keep) {
        JsonArray out = new JsonArray();
        refs.forEach((k, v) -> {
            if (keep.test(k)) {
                out.add(v);
            }
        });
        return out;
    }

    /**
     * Returns zero or more references for one classpath entry. Source-set outputs yield nothing, a
     * reference back to mod itself is dropped, and anything that cannot be matched to a module
     * becomes a library.
     */
    private static List<JsonObject> resolve(Mod mod, JsonObject entry, Map<String, Mod> byBuildKey,
                                            Map<String, Mod> byOutputDir, Map<String, JsonObject> libraries) {
        List<JsonObject> out = new ArrayList<>();
        String kind = string(entry, "kind");
        String buildId = string(mod.gradleBuild, "id");
        if ("sourceSetOutput".equals(kind)) {
            return out;
        }
        if ("project".equals(kind)) {
            // The build and path of the entry must match one of the aliases that buildKeys
            // registered for the target build.
            Mod target = byBuildKey.get(buildId + "|" + string(entry, "build")
                    + "|" + string(entry, "path"));
            if (target == null) {
                for (String f : strings(entry, "files")) {
                    // The ternary keeps the first file that maps to a module while the loop runs
                    // on over the remaining files.
                    target = target != null ? target : byOutputDir.get(f);
                }
            }
            if (target != null) {
                if (target != mod) {
                    out.add(ref("module", target.id));
                }
            } else {
                // An unresolved project dependency becomes one library per file, each identified
                // by its file path because group and name are null.
                for (String f : strings(entry, "files")) {
                    out.add(ref("library", library(libraries, null, null, null, f, null)));
                }
            }
            return out;
        }

        String file = string(entry, "file");
        if (file == null) {
            return out;
        }
        // A file that is a module's output resolves to that module, not to a library.
        Mod owner = byOutputDir.get(file);
        if (owner != null) {
            if (owner != mod) {
                out.add(ref("module", owner.id));
            }
            return out;
        }
        out.add(ref("library", library(libraries, string(entry, "group"),
                string(entry, "name"), string(entry, "version"), file, string(entry, "sources"))));
        return out;
    }

    private static JsonObject ref(String kind, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("id", id);
        return o;
    }

    /**
     * Returns the library id for a file, creating the library on first sight. A repeated file
     * reuses the existing entry and only fills in sources when they were missing before.
     */
    private static String library(Map<String, JsonObject> libraries, String group, String name,
                                  String version, String file, String sources) {
        JsonObject existing = libraries.get(file);
        if (existing != null) {
            if (string(existing, "sources") == null && sources != null) {
                existing.addProperty("sources", sources);
            }
            return string(existing, "id");
        }
        // With group g, name a and version 1 the id is "g:a:1"; without a version it is "g:a";
        // without group or name it is the file path.
        String id = group != null && name != null
                ? group + ":" + name + (version == null ? "" : ":" + version)
                : file;
        // Libraries are keyed by file; when another file already uses the same
        // id, the file name is appended so both libraries stay distinct.
        String base = id;
        int i = 2;
        // If "g:a:1" is taken by another file a.jar, the id becomes "g:a:1 (a.jar)", then "g:a:1
        // (a.jar 3)" and so on; the id set is rebuilt on every check.
        while (libraryIds(libraries).contains(id)) {
            id = base + " (" + new File(file).getName() + (i > 2 ? " " + i : "") + ")";
            i++;
        }
        JsonObject lib = new JsonObject();
        lib.addProperty("id", id);
        lib.addProperty("group", group);
        // Without a name, the library is named after the file's leaf name.
        lib.addProperty("name", name != null ? name : new File(file).getName());
        lib.addProperty("version", version);
        lib.addProperty("file", file);
        lib.addProperty("sources", sources);
        libraries.put(file, lib);
        return id;
    }

    private static Set<String> libraryIds(Map<String, JsonObject> libraries) {
        Set<String> ids = new LinkedHashSet<>();
        libraries.values().forEach(l -> ids.add(string(l, "id")));
        return ids;
    }

    /**
     * Starts from the build's Java home and the project's sourceCompatibility. A main source set's
     * compile settings can override them: a toolchain Java home replaces the home, and release
     * takes precedence over sourceCompatibility for the level.
     */
    private static JsonObject jdk(Mod mod) {
        String javaHome = string(mod.gradleBuild, "gradleJavaHome");
        String level = string(object(mod.project, "java"), "sourceCompatibility");
        for (JsonElement s : array(mod.project, "sourceSets")) {
            JsonObject sourceSet = s.getAsJsonObject();
            if (!"main".equals(string(sourceSet, "name"))) {
                continue;
            }
            JsonObject compile = object(sourceSet, "compile");
            JsonObject javac = object(compile, "java");
            // Without a java entry, fall back to the first compiled language.
            if (javac == null && compile != null) {
                Iterator<String> languages = compile.keySet().iterator();
                if (languages.hasNext()) {
                    // Uses the first key in the compile object's own order.
                    javac = object(compile, languages.next());
                }
            }
            if (javac != null) {
                String toolchain = string(object(javac, "toolchain"), "javaHome");
                javaHome = toolchain != null ? toolchain : javaHome;
                String release = string(javac, "release");
                level = release != null ? release
                        : string(javac, "sourceCompatibility") != null
                        ? string(javac, "sourceCompatibility") : level;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("javaHome", javaHome);
        // The JDK version is read only when a Java home is known; otherwise version is null.
        JavaHomes.Jdk jdk = javaHome == null ? null : JavaHomes.read(new File(javaHome));
        out.addProperty("version", jdk == null ? null : jdk.version());
        out.addProperty("languageLevel", level);
        return out;
    }

    /**
     * Lists the existing build-related files of one build as path and kind pairs. addFile keeps
     * the first kind recorded for a path, so the order of these calls decides the kind of a file
     * reached in two ways.
     */
    private static JsonObject scripts(JsonObject gradleBuild) {
        Map<String, String> files = new LinkedHashMap<>();
        Path root = Path.of(string(gradleBuild, "rootDir"));
        if (maven(gradleBuild)) {
            addFile(files, root.resolve("pom.xml"), "build");
            for (JsonElement b : array(gradleBuild, "builds")) {
                for (JsonElement p : array(b.getAsJsonObject(), "projects")) {
                    JsonObject project = p.getAsJsonObject();
                    if (string(project, "buildFile") != null) {
                        addFile(files, Path.of(string(project, "buildFile")), "build");
                    }
                    for (String t : strings(object(project, "build"), "resyncTriggers")) {
                        Path f = Path.of(t);
                        // Resync triggers count only when they are .xml files under the build root
                        // and outside any .mvn directory; the .mvn files are added separately with
                        // their own kinds.
                        if (f.getFileName().toString().endsWith(".xml") && f.startsWith(root)
                                && !f.toString().contains(File.separator + ".mvn" + File.separator)) {
                            addFile(files, f, "build");
                        }
                    }
                }
            }
            addFile(files, root.resolve(".mvn/maven.config"), "properties");
            addFile(files, root.resolve(".mvn/jvm.config"), "properties");
            addFile(files, root.resolve(".mvn/extensions.xml"), "applied");
            addFile(files, root.resolve(".mvn/wrapper/maven-wrapper.properties"), "wrapper");
            JsonObject out = new JsonObject();
            out.addProperty("build", string(gradleBuild, "id"));
            // Only the Maven branch writes a tool field; Gradle entries leave it out.
            out.addProperty("tool", "maven");
            JsonArray list = new JsonArray();
            files.forEach((path, kind) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("path", path);
                entry.addProperty("kind", kind);
                list.add(entry);
            });
            out.add("files", list);
            return out;
        }

        // Root settings files are added first, so they keep the settings kind.
        for (String name : Discovery.SETTINGS) {
            addFile(files, root.resolve(name), "settings");
        }
        for (JsonElement b : array(gradleBuild, "builds")) {
            for (JsonElement p : array(b.getAsJsonObject(), "projects")) {
                JsonObject project = p.getAsJsonObject();
                if (string(project, "buildFile") != null) {
                    addFile(files, Path.of(string(project, "buildFile")), "build");
                }
                JsonObject build = object(project, "build");
                if (build != null && string(build, "settingsFile") != null) {
                    addFile(files, Path.of(string(build, "settingsFile")), "settings");
                }
                for (String s : strings(object(project, "appliedScripts"), "scripts")) {
                    addFile(files, Path.of(s), "applied");
                }
                // Every project contributes its own gradle.properties when the file exists.
                addFile(files, Path.of(string(project, "projectDir"), "gradle.properties"), "properties");
            }
        }
        // Root build files listed again here only get the build kind if no project already
        // registered them.
        for (String name : Discovery.BUILD_FILES) {
            addFile(files, root.resolve(name), "build");
        }
        addFile(files, root.resolve("gradle.properties"), "properties");
        addFile(files, root.resolve("gradle/libs.versions.toml"), "versionCatalog");
        addFile(files, root.resolve("gradle/wrapper/gradle-wrapper.properties"), "wrapper");

        JsonObject out = new JsonObject();
        out.addProperty("build", string(gradleBuild, "id"));
        JsonArray list = new JsonArray();
        files.forEach((path, kind) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", path);
            entry.addProperty("kind", kind);
            list.add(entry);
        });
        out.add("files", list);
        return out;
    }

    /**
     * Missing or non-regular files are skipped without error. Paths are made absolute and
     * normalized, so different spellings of one file dedupe.
     */
    private static void addFile(Map<String, String> files, Path file, String kind) {
        if (Files.isRegularFile(file)) {
            files.putIfAbsent(file.toAbsolutePath().normalize().toString(), kind);
        }
    }

    static boolean maven(JsonObject build) {
        return "maven".equals(string(build, "tool"));
    }

    /**
     * Combines the source sets used by test tasks with conventionally named ones; integrationTest
     * and unitTests qualify, but testFixtures does not.
     */
    static Set<String> testSourceSets(JsonObject project) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement t : array(project, "testTasks")) {
            out.addAll(strings(t.getAsJsonObject(), "sourceSets"));
        }
        // Source sets with conventional test names count as tests too.
        for (JsonElement s : array(project, "sourceSets")) {
            String name = string(s.getAsJsonObject(), "name");
            if (name != null && (name.equals("test") || name.endsWith("Test") || name.endsWith("Tests"))) {
                out.add(name);
            }
        }
        // main is always removed, even when a test task lists it, so main code is never classified
        // as test.
        out.remove("main");
        return out;
    }

    /**
     * A root build answers only to ":". An included build answers to its directory name and its
     * build name, each with and without a leading colon, so rootDir /w/shared-lib with name lib
     * gives four keys.
     */
    private static List<String> buildKeys(JsonObject build) {
        List<String> keys = new ArrayList<>();
        if ("root".equals(string(build, "kind"))) {
            keys.add(":");
            return keys;
        }

        for (String name : new String[]{new File(String.valueOf(string(build, "rootDir"))).getName(),
                string(build, "name")}) {
            if (name != null && !name.isEmpty()) {
                keys.add(":" + name);
                keys.add(name);
            }
        }
        return keys;
    }

    /**
     * Returns null when the object or member is missing or JSON null; a number or boolean member
     * comes back as its text.
     */
    static String string(JsonObject o, String key) {
        if (o == null) {
            return null;
        }

        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    /**
     * A member that is present but not an object is treated as missing.
     */
    static JsonObject object(JsonObject o, String key) {
        if (o == null) {
            return null;
        }

        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Returns a fresh empty array when the member is missing or not an array, so callers can
     * iterate without null checks.
     */
    static JsonArray array(JsonObject o, String key) {
        if (o == null) {
            return new JsonArray();
        }

        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /**
     * JSON null elements are dropped, so the list can be shorter than the array.
     */
    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            if (!e.isJsonNull()) {
                out.add(e.getAsString());
            }
        }

        return out;
    }
}
