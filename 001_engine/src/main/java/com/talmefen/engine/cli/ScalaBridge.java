/*
 * Plans and runs the compilation of Scala source folders that several Gradle builds in a JSON
 * model hold in common. plan() turns each synced build's Scala source sets into Compile entries,
 * then planUnits groups folders held by the same two or more shareable compilations on one Scala
 * binary version into Units, each with a representative compilation, classpath adjustments and the
 * earlier units it builds on. run() hands units and then builds to worker threads through a
 * Scheduler; each item is skipped when its fingerprint matches the Work's recorded state, and
 * otherwise runs through the Gradle Tooling API with generated init scripts and a per-build JSON
 * spec. A unit that fails without ever having produced classes is deactivated, which hands its
 * folders back to each build and rewrites every source set's scalaBridge annotation. The Work
 * object's lock guards the recorded state, each compilation's unit list and those annotations,
 * which several workers touch at once.
 */
package com.talmefen.engine.cli;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.gradle.tooling.BuildException;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.ProjectConnection;

/**
 * Shared Scala folders, compiled once per Scala version for every Gradle
 * build that uses them, with their classes handed to each of those builds.
 *
 * <p>A folder is shared when at least two compilations on the same Scala
 * version hold it. A unit that does not compile on its own is deactivated,
 * and its folders are compiled by each build again.
 */
public final class ScalaBridge {
    /** Version of the state format; a state of another version reads as empty. */
    static final String VERSION = "2";

    /** The prefix of every shared folder's compile task name. */
    static final String SHARED_TASK = "snoutSharedScala";

    /** The Scala compiler's maximum heap when the build sets none. */
    static final String SCALA_COMPILER_HEAP = "3g";

    /**
     * The class has only static members, so it is never instantiated.
     */
    private ScalaBridge() {
    }

    /** One shared folder. */
    static final class Unit {
        /** Hash of the Scala version and the folders. */
        String key;
        /**
         * Taken from the file name of sharedBase of the first folder, or "shared" when that path
         * has no file name; it is sanitized into the home folder's name.
         */
        String name;
        /**
         * The binary version shared by every user, since the Scala version is part of the key that
         * groups the folders.
         */
        String scalaVersion;
        /**
         * Normalized source folders, all of which have exactly the same set of users.
         */
        List<Path> dirs;
        /**
         * The compilations holding each of the folders, in the order of Work.compiles.
         */
        List<Compile> users;
        /**
         * The user picked by representative(); its build runs the unit's compile task, its task is
         * the template for the generated task, and its classpath is the base that add and drop
         * adjust.
         */
        Compile rep;
        /** Classpath entries the other users have and the representative lacks or holds older. */
        final List<String> add = new ArrayList<>();
        /** The representative's libraries that another user holds at a newer version. */
        final List<String> drop = new ArrayList<>();
        /** Earlier units whose users include all of this one's; compiled first. */
        final List<Unit> before = new ArrayList<>();
        /** Holds the unit's classes, its analysis and its mirror tree. */
        Path home;
        /** False once the unit failed to compile on its own. */
        boolean active = true;
        /** The class folders the unit provides. */
        List<ScalaClassFolder.Folder> folders = List.of();

        /**
         * The unit task's destination; writeSpec also puts this folder on the users' classpaths
         * and drops it from units that do not build on this one.
         */
        Path output() {
            return home.resolve("classes");
        }

        /**
         * The incremental analysis file of the unit task; the share init script derives a backup
         * folder and a mapping file from this path by appending suffixes.
         */
        Path analysis() {
            return home.resolve("analysis").resolve("compile.analysis");
        }

        /**
         * Mirror tree produced by ScalaClassFolder.mirror from output() and the unit's folders.
         */
        Path mirrors() {
            return home.resolve("classes-scala");
        }

        /** Named after the key, so two units never clash. */
        String taskName() {
            // Prefixed by SHARED_TASK, so the share init script can leave the generated task out
            // when it widens the classpath of every other compile task.
            return SHARED_TASK + "_" + key;
        }

        /**
         * The name a shared source root in the model gives these folders,
         * else the unit's own name.
         */
        String module(JsonObject model) {
            // Each shared root's dir is normalized the same way as the unit's folders, so a root
            // matches when it equals one of them; the first match that also carries a name wins.
            for (JsonElement r : array(model, "sharedSourceRoots")) {
                JsonObject root = r.getAsJsonObject();
                String dir = string(root, "dir");
                if (dir != null && dirs.contains(normalize(Path.of(dir))) && string(root, "name") != null) {
                    return string(root, "name");
                }
            }
            return name;
        }
    }

    /** A Scala compilation in one source set of one build. */
    static final class Compile {
        /**
         * The id of the gradleBuilds entry this compilation came from; also the key into
         * Work.plans.
         */
        String buildId;
        /**
         * The whole gradleBuilds entry, hashed canonically into both kinds of fingerprint.
         */
        JsonObject entry;
        /**
         * The model's own source set object; annotate writes its scalaBridge member into it in
         * place.
         */
        JsonObject sourceSet;
        /** Full path of Gradle's compile task. */
        String task;
        /** Name of Gradle's compile task, without the path. */
        String taskName;
        /**
         * Used by the share init script to look up the source set by name.
         */
        String sourceSetName;
        /** Distinguishes a module called :app in two included builds. */
        String projectKey;
        /** The module as the model names it. */
        String module;
        /**
         * Normalized and de-duplicated in model order; these paths are what planUnits groups and
         * what ownRoots filters.
         */
        List<Path> srcDirs;
        List<String> includes;
        List<String> excludes;
        /**
         * Normalized; shareable requires it to lie under the build root so compiledDir can
         * relativize it.
         */
        Path outputDir;
        /**
         * Scala binary version such as "2.13" or "3"; null when the classpath holds no Scala
         * library, which makes the compilation unshareable.
         */
        String scalaVersion;
        /**
         * Parsed by level() from release, else sourceCompatibility; 0 when neither is set or
         * readable.
         */
        int javaLevel;
        /**
         * The source set's compileClasspath entries as the model gives them, read for Scala
         * version, representative choice and classpath union.
         */
        List<JsonObject> classpath;
        /** Units this compilation receives. Empty when sharing it would not be safe. */
        final List<Unit> units = new ArrayList<>();
        /** Where this compilation's own classes land. Moved for a build that shares. */
        Path compiledDir;
    }

    /** The plan: every compilation, every shared unit, and the recorded state. */
    public static final class Work {
        /**
         * The model that plan() read and that annotate() writes scalaBridge members into.
         */
        final JsonObject model;
        /**
         * Keyed by plan id, which matches a gradleBuilds entry's id; a later plan with the same id
         * replaces an earlier one.
         */
        final Map<String, ProjectSync.Plan> plans = new LinkedHashMap<>();
        /**
         * In model order; planUnits uses each compilation's index in this list to form the unit
         * signatures.
         */
        final List<Compile> compiles = new ArrayList<>();
        /**
         * Sorted by planUnits so that units with more users come first, which is the order the
         * Scheduler hands them out in.
         */
        final List<Unit> units = new ArrayList<>();
        /**
         * May be null, in which case records only live in memory for this run.
         */
        private final Path stateFile;
        /** Read once, written back after every record. */
        private final JsonObject state;

        /**
         * Private so that only plan() creates a Work, after which it fills compiles and units.
         */
        private Work(JsonObject model, Collection<ProjectSync.Plan> plans, Path stateFile) {
            this.model = model;
            plans.forEach(p -> this.plans.put(p.id(), p));
            this.stateFile = stateFile;
            // Reading once up front means later records build on this in-memory copy, not on the
            // file.
            this.state = readState(stateFile);
        }

        /**
         * Distinct build ids in order of first appearance; a build without any Scala compilation
         * never appears here.
         */
        List<String> builds() {
            Set<String> out = new LinkedHashSet<>();
            compiles.forEach(c -> out.add(c.buildId));
            return new ArrayList<>(out);
        }

        /**
         * Preserves the order of compiles, so a build's first compilation is the one
         * fingerprint(work, buildId) reads the entry from.
         */
        List<Compile> compilesOf(String buildId) {
            return compiles.stream()
                    .filter(c -> c.buildId.equals(buildId))
                    .toList();
        }

        /**
         * Synchronized because deactivate removes units from the compilations' lists under this
         * same lock while the Scheduler calls this from other threads.
         */
        synchronized List<Unit> unitsOf(String buildId) {
            Set<Unit> out = new LinkedHashSet<>();
            compilesOf(buildId).forEach(c -> out.addAll(c.units));
            return new ArrayList<>(out);
        }

        /**
         * Can turn false during a run when deactivate removes a build's last unit, which changes
         * its compilations' compiledDir.
         */
        boolean bridged(String buildId) {
            return !unitsOf(buildId).isEmpty();
        }

        /**
         * The module names of a build's compilations, de-duplicated in order of first appearance.
         */
        List<String> modulesOf(String buildId) {
            Set<String> out = new LinkedHashSet<>();
            compilesOf(buildId).forEach(c -> out.add(c.module));
            return new ArrayList<>(out);
        }

        /** Every class folder with its source folder, sorted. */
        Set<String> folderSet() {
            // The TreeSet both sorts and de-duplicates; a folder with no source folder prints its
            // source side as null.
            Set<String> out = new TreeSet<>();
            for (Compile c : compiles) {
                JsonObject bridge = object(c.sourceSet, "scalaBridge");
                for (JsonElement f : array(bridge, "folders")) {
                    out.add(string(f.getAsJsonObject(), "classesDir")
                            + " <- " + string(f.getAsJsonObject(), "sourceDir"));
                }
            }
            return out;
        }

        /** The class folders a build's compilations carry. */
        List<String> classFolders(String buildId) {
            // Keeps duplicates and follows the order of the build's compilations and of each
            // annotation's folders.
            List<String> out = new ArrayList<>();
            for (Compile c : compilesOf(buildId)) {
                for (JsonElement f : array(object(c.sourceSet, "scalaBridge"), "folders")) {
                    out.add(string(f.getAsJsonObject(), "classesDir"));
                }
            }
            return out;
        }

        /**
         * Any read or parse failure, or a state written with another VERSION, falls through to a
         * fresh state with empty "units" and "builds" maps.
         */
        private static JsonObject readState(Path file) {
            if (file != null && Files.isRegularFile(file)) {
                try {
                    JsonObject s = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    if (VERSION.equals(string(s, "version"))) {
                        return s;
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
            JsonObject s = new JsonObject();
            s.addProperty("version", VERSION);
            s.add("units", new JsonObject());
            s.add("builds", new JsonObject());
            return s;
        }

        /**
         * kind is "units" or "builds"; the result is null when nothing was recorded for the key.
         */
        synchronized JsonObject recorded(String kind, String key) {
            return object(state.getAsJsonObject(kind), key);
        }

        /**
         * The whole state is serialized on every call, so the file always holds every record made
         * so far in this run.
         */
        synchronized void record(String kind, String key, String fingerprint, boolean ok, long millis) {
            JsonObject r = new JsonObject();
            r.addProperty("fingerprint", fingerprint);
            r.addProperty("ok", ok);
            r.addProperty("millis", millis);
            // A null fingerprint removes the entry instead, so the next run finds no record and
            // compiles again.
            if (fingerprint == null) {
                state.getAsJsonObject(kind).remove(key);
            } else {
                state.getAsJsonObject(kind).add(key, r);
            }
            if (stateFile == null) {
                return;
            }
            try {
                Files.createDirectories(stateFile.getParent());
                // The temporary file sits next to the state file so the atomic move stays within
                // one directory and replaces the file whole.
                Path temp = Files.createTempFile(stateFile.getParent(), "scala-bridge", ".tmp");
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(state));
                Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // An unwritten state only costs a recompilation.
            }
        }

        /**
         * -1 when there is no record or no millis; the Scheduler's cost() treats any value of zero
         * or below as unknown.
         */
        long lastMillis(String kind, String key) {
            JsonObject r = recorded(kind, key);
            return r != null && r.has("millis") ? r.get("millis").getAsLong() : -1;
        }
    }

    /** Decides every unit and every compilation. */
    public static Work plan(JsonObject model, Collection<ProjectSync.Plan> plans, Path stateFile) {
        // The constructor reads the recorded state, so fingerprints can be compared once the units
        // exist.
        Work work = new Work(model, plans, stateFile);
        for (JsonElement g : array(model, "gradleBuilds")) {
            JsonObject entry = g.getAsJsonObject();
            String id = string(entry, "id");
            ProjectSync.Plan plan = work.plans.get(id);
            // Builds without a plan, or whose plan still needs a JDK, get no compilations.
            if (plan == null || plan.needsJdk() != null) {
                continue;
            }
            // Only entries whose status is "synced" have a model worth reading.
            if (!"synced".equals(string(entry, "status"))) {
                continue;
            }
            for (JsonElement b : array(entry, "builds")) {
                JsonObject build = b.getAsJsonObject();
                String kind = string(build, "kind");
                // Build kinds other than root and included are left out.
                if (!"root".equals(kind) && !"included".equals(kind)) {
                    continue;
                }
                boolean root = "root".equals(kind);
                // An included build's task is addressed from the root through its name, e.g. build
                // "lib" with task ":core:compileScala" becomes ":lib:core:compileScala"; the root
                // build's tasks keep their paths.
                String prefix = root ? "" : ":" + string(build, "name");
                // With id "app", an included build "lib" and project ":core", the module becomes
                // "app/lib:core"; the root project itself gets just "app" or "app/lib".
                String moduleBase = root ? id : id + "/" + string(build, "name");
                String buildRootDir = string(build, "rootDir");
                for (JsonElement p : array(build, "projects")) {
                    JsonObject project = p.getAsJsonObject();
                    String path = string(project, "path");
                    for (JsonElement s : array(project, "sourceSets")) {
                        JsonObject sourceSet = s.getAsJsonObject();
                        JsonObject scala = object(object(sourceSet, "sources"), "scala");
                        String task = string(scala, "compileTask");
                        String outputDir = string(scala, "outputDir");
                        // hasScalaFiles walks the source folders, so a set holding only Java files
                        // yields no compilation; a walk failure escapes plan() as
                        // UncheckedIOException.
                        if (task == null || outputDir == null || !hasScalaFiles(scala)) {
                            continue;
                        }
                        Compile c = new Compile();
                        c.buildId = id;
                        c.entry = entry;
                        c.sourceSet = sourceSet;
                        c.task = prefix + task;
                        // Everything after the last colon, e.g. ":core:compileScala" gives
                        // "compileScala"; a name without a colon is kept whole because lastIndexOf
                        // returns -1.
                        c.taskName = task.substring(task.lastIndexOf(':') + 1);
                        c.sourceSetName = string(sourceSet, "name");
                        // The included build's own rootDir wins over the entry's; the share init
                        // script builds the same "normalized root|path" key from each Gradle
                        // project to find its entries in the spec.
                        c.projectKey = normalize(Path.of(buildRootDir == null
                                ? string(entry, "rootDir") : buildRootDir)) + "|" + path;
                        c.module = path == null || ":".equals(path) ? moduleBase : moduleBase + path;
                        // A LinkedHashSet drops folders that normalize to the same path while
                        // keeping their order.
                        Set<Path> dirs = new LinkedHashSet<>();
                        strings(scala, "srcDirs").forEach(d -> dirs.add(normalize(Path.of(d))));
                        c.srcDirs = new ArrayList<>(dirs);
                        c.includes = strings(scala, "includes");
                        c.excludes = strings(scala, "excludes");
                        c.outputDir = normalize(Path.of(outputDir));
                        c.classpath = new ArrayList<>();
                        array(sourceSet, "compileClasspath")
                                .forEach(e -> c.classpath.add(e.getAsJsonObject()));
                        c.scalaVersion = scalaBinaryVersion(c.classpath);
                        // Scala compile options win; Java options are the fallback for the
                        // language level.
                        JsonObject compile = object(object(sourceSet, "compile"), "scala");
                        if (compile == null) {
                            compile = object(object(sourceSet, "compile"), "java");
                        }
                        // release is preferred over sourceCompatibility; when neither exists the
                        // level is 0.
                        c.javaLevel = level(compile == null ? null
                                : string(compile, "release") != null
                                ? string(compile, "release") : string(compile, "sourceCompatibility"));
                        work.compiles.add(c);
                    }
                }
            }
        }
        // Units are planned only after every compilation is known, since their signatures use
        // indices into the complete list.
        planUnits(work);
        for (Compile c : work.compiles) {
            // compiledDir depends on whether the build received any unit, so it is set only after
            // planUnits.
            c.compiledDir = compiledDir(work, c);
        }
        return work;
    }

    private static void planUnits(Work work) {
        // Keyed "scalaVersion|folder"; only existing folders of shareable compilations are
        // counted, and each compilation adds itself once per folder since srcDirs is
        // de-duplicated.
        Map<String, List<Compile>> users = new LinkedHashMap<>();
        for (Compile c : work.compiles) {
            if (!shareable(work, c)) {
                continue;
            }
            for (Path dir : c.srcDirs) {
                if (Files.isDirectory(dir)) {
                    users.computeIfAbsent(c.scalaVersion + '|' + dir, k -> new ArrayList<>()).add(c);
                }
            }
        }
        Map<String, List<Path>> dirsBySignature = new LinkedHashMap<>();
        Map<String, List<Compile>> usersBySignature = new LinkedHashMap<>();
        for (Map.Entry<String, List<Compile>> e : users.entrySet()) {
            // A folder used by a single compilation is not shared.
            if (e.getValue().size() < 2) {
                continue;
            }
            // The binary version holds no '|', so splitting at the first one keeps the whole path,
            // even a path that itself contains '|'.
            String version = e.getKey().substring(0, e.getKey().indexOf('|'));
            Path dir = Path.of(e.getKey().substring(e.getKey().indexOf('|') + 1));
            StringBuilder signature = new StringBuilder(version);
            // Folders with the same users form one unit.
            e.getValue().forEach(c -> signature.append('|').append(work.compiles.indexOf(c)));
            dirsBySignature.computeIfAbsent(signature.toString(), k -> new ArrayList<>()).add(dir);
            // Every folder under one signature has an equal user list, so the first one stored
            // stands for all.
            usersBySignature.putIfAbsent(signature.toString(), e.getValue());
        }
        for (Map.Entry<String, List<Path>> e : dirsBySignature.entrySet()) {
            Unit u = new Unit();
            u.dirs = e.getValue();
            u.users = usersBySignature.get(e.getKey());
            u.scalaVersion = u.users.get(0).scalaVersion;
            StringBuilder id = new StringBuilder(u.scalaVersion);
            // The folder strings are sorted, so the key depends on the version and the folder set,
            // not on their order or on who uses them.
            u.dirs.stream().map(Path::toString).sorted().forEach(d -> id.append('\n').append(d));
            // Twelve characters of the hash are kept as the key, which names the task and the home
            // folder.
            u.key = Sync.sha256(id.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
            Path base = sharedBase(u.dirs.get(0));
            u.name = base.getFileName() == null ? "shared" : base.getFileName().toString();
            u.rep = representative(u.users);
            unionClasspath(u);
            // shareable guaranteed the representative's build has a bridge root; the home is
            // "shared/<name>-<key>" under it, with characters outside letters, digits, '.', '_'
            // and '-' replaced, so "my lib" becomes "my_lib-<key>".
            ProjectSync.Plan plan = work.plans.get(u.rep.buildId);
            u.home = plan.options().bridgeRoot.toPath().resolve("shared")
                    .resolve(u.name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + u.key);
            work.units.add(u);
        }
        // Most users first, then by key, so the order is stable.
        work.units.sort(Comparator.<Unit>comparingInt(u -> -u.users.size()).thenComparing(u -> u.key));
        // Only earlier units can enter before, so the before relation has no cycles; equal user
        // sets would share a signature, so an earlier unit that qualifies has strictly more users.
        for (int i = 0; i < work.units.size(); i++) {
            Unit u = work.units.get(i);
            for (int j = 0; j < i; j++) {
                if (work.units.get(j).users.containsAll(u.users)) {
                    u.before.add(work.units.get(j));
                }
            }
        }
        // Each compilation's units follow the sorted unit order.
        for (Compile c : work.compiles) {
            for (Unit u : work.units) {
                if (u.users.contains(c)) {
                    c.units.add(u);
                }
            }
        }
    }

    /**
     * Sharing requires a bridge root and a build root, a known Scala version, an output folder
     * under the build root (compiledDir relativizes it), and a Gradle version of at least 6.1 as
     * parsed by atLeast.
     */
    private static boolean shareable(Work work, Compile c) {
        ProjectSync.Plan plan = work.plans.get(c.buildId);
        File buildRoot = plan.options().buildRoot;
        return plan.options().bridgeRoot != null
                && buildRoot != null
                && c.scalaVersion != null
                && c.outputDir.startsWith(normalize(buildRoot.toPath()))
                && atLeast(string(c.entry, "gradleVersion"), 6, 1);
    }

    /**
     * The highest Java level wins, then the longer classpath, and a full tie keeps the earlier
     * user; with levels 8, 11, 11 and classpath sizes 40, 30, 35 the third user is picked.
     */
    private static Compile representative(List<Compile> users) {
        Compile best = users.get(0);
        for (Compile c : users) {
            if (c.javaLevel > best.javaLevel
                    || c.javaLevel == best.javaLevel && c.classpath.size() > best.classpath.size()) {
                best = c;
            }
        }
        return best;
    }

    /**
     * The representative's classpath, plus the newer libraries and the extra
     * files that only the other users have.
     */
    private static void unionClasspath(Unit u) {
        // The representative's files are normalized for comparison, and its modules are keyed by
        // "group:name".
        Map<String, JsonObject> repModules = new HashMap<>();
        Set<String> repFiles = new HashSet<>();
        for (JsonObject e : u.rep.classpath) {
            String file = string(e, "file");
            if (file != null) {
                repFiles.add(normalize(Path.of(file)).toString());
            }
            if ("module".equals(string(e, "kind")) && string(e, "group") != null) {
                repModules.put(string(e, "group") + ":" + string(e, "name"), e);
            }
        }

        Map<String, JsonObject> newer = new LinkedHashMap<>();
        Set<String> files = new LinkedHashSet<>();
        for (Compile user : u.users) {
            if (user == u.rep) {
                continue;
            }
            for (JsonObject e : user.classpath) {
                String file = string(e, "file");
                // Entries without a file, or whose file does not exist, cannot be put on a
                // classpath and are skipped.
                if (file == null || !Files.exists(Path.of(file))) {
                    continue;
                }
                String kind = string(e, "kind");
                if ("module".equals(kind) && string(e, "group") != null) {
                    String ga = string(e, "group") + ":" + string(e, "name");
                    JsonObject mine = repModules.get(ga);
                    // Only a version strictly newer than the representative's own is of interest;
                    // an equal or older one is already covered.
                    if (mine != null && compareVersions(string(e, "version"), string(mine, "version")) <= 0) {
                        continue;
                    }
                    JsonObject current = newer.get(ga);
                    // Among the other users the newest version wins: with the representative on
                    // 2.9.0, user B on 2.10.0 and user C on 2.9.5, B's file is kept and C's is
                    // skipped.
                    if (current != null
                            && compareVersions(string(e, "version"), string(current, "version")) <= 0) {
                        continue;
                    }
                    newer.put(ga, e);
                    continue;
                }
                // Plain files the representative lacks are added once each; entries of any other
                // kind, and modules without a group, are not added.
                if ("file".equals(kind) && !repFiles.contains(normalize(Path.of(file)).toString())) {
                    files.add(normalize(Path.of(file)).toString());
                }
            }
        }
        // A newer version elsewhere replaces the representative's own.
        for (Map.Entry<String, JsonObject> e : newer.entrySet()) {
            JsonObject mine = repModules.get(e.getKey());
            if (mine != null) {
                // The representative's older file is dropped so only the newer version stays on
                // the unit's classpath.
                u.drop.add(normalize(Path.of(string(mine, "file"))).toString());
            }
            u.add.add(normalize(Path.of(string(e.getValue(), "file"))).toString());
        }
        // Extra plain files come after the newer module files.
        u.add.addAll(files);
    }

    private static Path compiledDir(Work work, Compile c) {
        // A build without units compiles into its own output folders.
        if (!work.bridged(c.buildId)) {
            return c.outputDir;
        }
        Sync.Options o = work.plans.get(c.buildId).options();
        Path buildRoot = normalize(o.buildRoot.toPath());
        // A build that shares moves every one of its compilations under the bridge root at the
        // same relative path, e.g. output core/build/classes under the build root becomes
        // core/build/classes under the bridge root.
        return normalize(o.bridgeRoot.toPath()).resolve(buildRoot.relativize(c.outputDir));
    }

    /**
     * Records in the model the class folders of every compilation: its
     * units' and its own.
     */
    public static void annotate(Work work) throws IOException {
        for (Unit u : work.units) {
            // Inactive units keep their last folders; their folders are listed in no compilation
            // because deactivate removed them from every user.
            if (u.active) {
                u.folders = ScalaClassFolder.planned(u.mirrors(), u.dirs);
            }
        }
        for (Compile c : work.compiles) {
            // compiledDir is recomputed first because deactivation may have left the build without
            // units since plan().
            c.compiledDir = compiledDir(work, c);
            // The compilation's own folders are planned in a mirror tree beside its compiledDir,
            // from the source roots that no unit took over.
            annotate(c, ScalaClassFolder.planned(mirrorRoot(c.compiledDir), ownRoots(c)));
        }
    }

    private static void annotate(Compile c, List<ScalaClassFolder.Folder> own) {
        // The annotation is rebuilt from scratch and replaces any earlier one, own folders first
        // and then each unit's in the compilation's unit order.
        JsonObject bridge = new JsonObject();
        bridge.addProperty("compiledDir", c.compiledDir.toString());
        JsonArray folders = new JsonArray();
        List<ScalaClassFolder.Folder> all = new ArrayList<>(own);
        JsonArray shared = new JsonArray();
        for (Unit u : c.units) {
            all.addAll(u.folders);
            shared.add(u.key);
        }
        for (ScalaClassFolder.Folder f : all) {
            JsonObject folder = new JsonObject();
            folder.addProperty("classesDir", f.classesDir().toString());
            // A folder without a source folder gets a JSON null, which canonical() and string()
            // both skip.
            folder.addProperty("sourceDir", f.sourceDir() == null ? null : f.sourceDir().toString());
            folder.addProperty("classes", f.classes());
            folders.add(folder);
        }
        bridge.add("folders", folders);
        // The units list is written only when the compilation receives at least one unit.
        if (!shared.isEmpty()) {
            bridge.add("units", shared);
        }
        c.sourceSet.add("scalaBridge", bridge);
    }

    /** The source entries left to the build itself: never a folder shared whole. */
    private static List<Path> ownRoots(Compile c) {
        // Removal uses path equality, so only a folder equal to a unit folder is dropped; a nested
        // or parent folder stays.
        List<Path> out = new ArrayList<>(c.srcDirs);
        c.units.forEach(u -> out.removeAll(u.dirs));
        return out;
    }

    private static Path mirrorRoot(Path compiled) {
        // A sibling named after the compiled folder, e.g. .../classes/scala/main gives
        // .../classes/scala/main-scala.
        return compiled.resolveSibling(compiled.getFileName() + "-scala");
    }

    /**
     * Everything the unit's compilation reads: the folders, their Scala
     * version, the representative compilation, the classpath changes, and
     * the units before it.
     */
    static String fingerprint(Unit u) {
        // The VERSION prefix makes a change of state format change every fingerprint, and each
        // folder gets its own files digest in the unit's folder order.
        StringBuilder s = new StringBuilder("unit " + VERSION + '\n' + u.scalaVersion + '\n');
        u.dirs.forEach(d -> s.append(d).append('\n').append(filesDigest(List.of(d))).append('\n'));
        s.append(u.rep.buildId).append(' ').append(u.rep.task).append('\n')
                .append(canonicalHash(u.rep.entry)).append('\n');
        s.append(u.add).append('\n').append(u.drop).append('\n');
        // Each earlier unit's active flag is included, so deactivating one changes the fingerprint
        // of every unit that builds on it.
        u.before.forEach(b -> s.append(b.key).append(b.active).append('\n'));
        return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Everything a build's own compilations read except their shared classes:
     * the compilation definitions, and every source that is their own.
     */
    static String fingerprint(Work work, String buildId) {
        // A build reaches here only through builds(), so it has at least one compilation and
        // get(0) exists; all of them share one entry.
        List<Compile> compiles = work.compilesOf(buildId);
        StringBuilder s = new StringBuilder("build " + VERSION + '\n');
        s.append(canonicalHash(compiles.get(0).entry)).append('\n');
        // A TreeSet sorts the folders, so the digest does not depend on the order they were found
        // in.
        Set<Path> dirs = new TreeSet<>();
        Set<Unit> units = new LinkedHashSet<>();
        for (Compile c : compiles) {
            // compiledDir is included, so moving the output in or out of the bridge root forces a
            // rebuild.
            s.append(c.task).append(' ').append(c.compiledDir).append('\n');
            units.addAll(c.units);
            dirs.addAll(ownRoots(c));
        }
        // Every source root of each project that has a Scala compilation here.
        for (JsonElement b : array(compiles.get(0).entry, "builds")) {
            for (JsonElement p : array(b.getAsJsonObject(), "projects")) {
                JsonObject project = p.getAsJsonObject();
                boolean scala = false;
                for (JsonElement ss : array(project, "sourceSets")) {
                    // Identity comparison works because each Compile holds the model's own source
                    // set object.
                    scala |= compiles.stream().anyMatch(c -> c.sourceSet == ss.getAsJsonObject());
                }
                if (!scala) {
                    continue;
                }
                for (JsonElement ss : array(project, "sourceSets")) {
                    JsonObject sources = object(ss.getAsJsonObject(), "sources");
                    // Every Java, Scala, Groovy and Kotlin root of such a project counts, so an
                    // edit in another language of a project with a Scala compilation also triggers
                    // a rebuild.
                    for (String language : List.of("java", "scala", "groovy", "kotlin")) {
                        strings(object(sources, language), "srcDirs")
                                .forEach(d -> dirs.add(normalize(Path.of(d))));
                    }
                }
            }
        }
        for (Unit u : units) {
            // Folders owned by a unit are removed even when the project loop added them, since
            // their changes reach the build through the unit instead.
            dirs.removeAll(u.dirs);
            // Each unit's key and active flag go in, so a change of units or a deactivation
            // changes the build's fingerprint.
            s.append("unit ").append(u.key).append(' ').append(u.active).append('\n');
        }
        s.append(filesDigest(new ArrayList<>(dirs)));
        return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Paths, sizes and timestamps. Grows with the folders, not with the classes. */
    static String filesDigest(List<Path> dirs) {
        StringBuilder s = new StringBuilder();
        for (Path dir : dirs) {
            // A missing folder is noted rather than failing, so its later appearance changes the
            // digest.
            if (!Files.isDirectory(dir)) {
                s.append(dir).append(" missing\n");
                continue;
            }
            List<String> lines = new ArrayList<>();
            try {
                Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        String name = file.getFileName().toString();
                        if (name.endsWith(".scala") || name.endsWith(".java")) {
                            // Each line holds the path relative to the folder, the size and the
                            // modification time in milliseconds; file contents are not read.
                            lines.add(dir.relativize(file) + " " + attrs.size() + " "
                                    + attrs.lastModifiedTime().toMillis());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                // Wrapped so it can leave the visitor; in a worker it counts as a failure that
                // aborts the run.
                throw new UncheckedIOException(e);
            }
            // Sorted because walkFileTree gives no fixed order.
            lines.sort(null);
            s.append(dir).append('\n');
            lines.forEach(l -> s.append(l).append('\n'));
        }
        return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Hash of the JSON without its volatile fields and nulls. */
    static String canonicalHash(JsonElement e) {
        // canonical() produces the text; only that text is hashed.
        StringBuilder s = new StringBuilder();
        canonical(e, s);
        return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * scalaBridge is here because annotate writes it into source sets inside the build entry, and
     * rewriting annotations must not change a fingerprint.
     */
    private static final Set<String> VOLATILE = Set.of("syncMillis", "buildMillis", "scalaBridge");

    /** How long further builds wait after one started right behind a finished unit. */
    static final long HEAD_START_MILLIS = 1_500;

    /**
     * Passed to Gradle as a -D system property holding the spec path; the share init script reads
     * it and does nothing without it.
     */
    static final String SPEC_PROPERTY = "snout.scalaShare";

    private static void canonical(JsonElement e, StringBuilder s) {
        // Object members keep the JsonObject's own order, and volatile keys are skipped at every
        // depth; e.g. {"a":1,"b":null,"syncMillis":5} becomes "{a:1,}".
        if (e.isJsonObject()) {
            s.append('{');
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!VOLATILE.contains(m.getKey()) && !m.getValue().isJsonNull()) {
                    s.append(m.getKey()).append(':');
                    canonical(m.getValue(), s);
                    s.append(',');
                }
            }
            s.append('}');
        } else if (e.isJsonArray()) {
            s.append('[');
            for (JsonElement x : e.getAsJsonArray()) {
                canonical(x, s);
                s.append(',');
            }
            // Every array element is followed by a comma, so an empty array becomes "[]" and [1]
            // becomes "[1,]".
            s.append(']');
        } else {
            // Primitives print as JSON text, so strings keep their quotes and "1" stays apart from
            // 1.
            s.append(e);
        }
    }

    /** Reports the progress of units and builds. */
    public interface Listener {
        /**
         * Called on worker threads, possibly several at once; unitFinished is skipped when runUnit
         * throws.
         */
        default void unitStarted(Unit unit) {
        }

        default void unitFinished(Unit unit, Result result) {
        }

        default void buildStarted(String buildId) {
        }

        default void buildFinished(String buildId, Result result) {
        }
    }

    /** What a run is for. */
    public record Selection(
            /** Builds wanted, or every build when {@code null}. */
            Set<String> builds,
            /** Builds to recompile anyway. */
            Set<String> forcedBuilds,
            /** Shared folders to recompile anyway. */
            Set<String> forcedUnits
    ) {
        /**
         * No build filter and nothing forced.
         */
        static Selection all() {
            return new Selection(null, Set.of(), Set.of());
        }
    }

    /**
     * Compiles the shared folders and the builds on up to {@code parallel}
     * threads, and returns the results of the builds.
     */
    public static Map<String, Result> run(Work work, Selection selection, int parallel,
                                          Supplier<Collection<String>> preferred, Listener listener,
                                          Function<String, OutputStream> output) throws IOException {
        List<String> builds = new ArrayList<>();
        // A build is kept when there is no build filter, when the filter names it, or when it is
        // forced; a forced id that has no Scala compilation is not added.
        for (String b : work.builds()) {
            if (selection.builds() != null
                    && !selection.builds().contains(b)
                    && !selection.forcedBuilds().contains(b)) {
                continue;
            }
            builds.add(b);
        }
        List<Unit> units = new ArrayList<>();
        for (Unit u : work.units) {
            // A forced unit runs even when none of its builds is selected; an inactive unit never
            // runs.
            boolean used = selection.forcedUnits().contains(u.key)
                    || u.users.stream().anyMatch(c -> builds.contains(c.buildId));
            if (used && u.active) {
                units.add(u);
            }
        }
        Scheduler scheduler = new Scheduler(work, units, builds, preferred);
        Map<String, Result> results = new ConcurrentHashMap<>();
        // One worker per item at most and at least one: parallel 8 with 2 units and 3 builds gives
        // 5 threads, and parallel 0 gives 1.
        int threads = Math.max(1, Math.min(parallel, units.size() + builds.size()));
        List<Thread> workers = new ArrayList<>();
        // Guarded by its own lock, since several workers can fail at once.
        List<Throwable> failures = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(() -> {
                try {
                    Object next;
                    // next() blocks until an item is ready and returns null once everything is
                    // handed out or the run is aborted.
                    while ((next = scheduler.next()) != null) {
                        try {
                            if (next instanceof Unit u) {
                                listener.unitStarted(u);
                                Result r = runUnit(work, u, selection.forcedUnits().contains(u.key), output);
                                listener.unitFinished(u, r);
                            } else {
                                String b = (String) next;
                                listener.buildStarted(b);
                                Result r = runBuild(work, b, selection.forcedBuilds().contains(b), output);
                                // Only builds that finished get a result, so an aborted run
                                // returns no entry for the rest.
                                results.put(b, r);
                                listener.buildFinished(b, r);
                            }
                        } finally {
                            // Releasing the item even on failure keeps other workers from waiting
                            // on it forever.
                            scheduler.done(next);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException | Error e) {
                    // The first failure is rethrown to the caller once every worker stopped.
                    synchronized (failures) {
                        failures.add(e);
                    }
                    // Aborting wakes every waiting worker and makes next() return null, so the run
                    // ends after the items already running.
                    scheduler.abort();
                }
            }, "snout-scala-" + i);
            // Daemon threads do not keep the JVM alive if the caller gives up.
            t.setDaemon(true);
            t.start();
            workers.add(t);
        }
        try {
            for (Thread t : workers) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        if (!failures.isEmpty()) {
            // The first failure is wrapped; any later ones are dropped.
            throw new IOException(failures.get(0));
        }
        return results;
    }

    /**
     * Hands out units once the units before them are done, and builds once
     * their units are done.
     */
    private static final class Scheduler {
        private final Work work;
        private final List<Unit> units;
        private final List<String> builds;
        /**
         * Items handed out and not yet done; units here still block the units and builds that
         * depend on them.
         */
        private final Set<Object> running = new HashSet<>();
        private final Supplier<Collection<String>> preferred;
        /**
         * Source-file counts per build, computed once; only reached through next(), so only under
         * the scheduler's lock.
         */
        private final Map<String, Long> costs = new HashMap<>();
        private boolean aborted;
        /**
         * Set when a unit finishes, so the next build handed out gets a head start.
         */
        private boolean unitDone;
        /**
         * A System.nanoTime deadline before which further ready builds wait.
         */
        private long headStartUntil;

        Scheduler(Work work, List<Unit> units, List<String> builds,
                  Supplier<Collection<String>> preferred) {
            this.work = work;
            this.units = new ArrayList<>(units);
            this.builds = new ArrayList<>(builds);
            // A null supplier counts as preferring nothing.
            this.preferred = preferred == null ? List::of : preferred;
        }

        synchronized Object next() throws InterruptedException {
            while (!aborted) {
                for (Unit u : units) {
                    // Units go first, in sorted order; an earlier unit that is not part of this
                    // run is neither pending nor running, so it does not block.
                    if (u.before.stream().noneMatch(b -> units.contains(b) || running.contains(b))) {
                        units.remove(u);
                        running.add(u);
                        return u;
                    }
                }
                // A build is ready when none of its units is pending or running.
                List<String> ready = builds.stream()
                        .filter(b -> work.unitsOf(b).stream()
                                .noneMatch(u -> units.contains(u) || running.contains(u)))
                        .toList();
                long now = System.nanoTime();
                if (!ready.isEmpty() && now < headStartUntil) {
                    // The build started behind a finished unit keeps its head start.
                    wait(Math.max(1, (headStartUntil - now) / 1_000_000));
                    continue;
                }
                if (!ready.isEmpty()) {
                    Collection<String> first = preferred.get();
                    // A preferred build that is ready wins; otherwise the ready build with the
                    // highest cost goes first.
                    String pick = ready.stream().filter(first::contains).findFirst()
                            .orElseGet(() -> ready.stream()
                                    .max(Comparator.comparingLong(this::cost)).orElseThrow());
                    builds.remove(pick);
                    running.add(pick);
                    // Only the first build after a unit finished gets the head start, because
                    // unitDone is cleared here.
                    if (unitDone) {
                        unitDone = false;
                        headStartUntil = System.nanoTime() + HEAD_START_MILLIS * 1_000_000L;
                    }
                    return pick;
                }
                // Items still running do not keep next() waiting once nothing is pending.
                if (units.isEmpty() && builds.isEmpty()) {
                    return null;
                }
                // Woken by done() or abort(); the loop then re-checks everything.
                wait();
            }
            return null;
        }

        synchronized void done(Object item) {
            running.remove(item);
            // Only a finished unit can start a head start; a finished build does not.
            if (item instanceof Unit) {
                unitDone = true;
            }
            notifyAll();
        }

        /** The build's last compile time, else the number of sources it compiles itself. */
        private long cost(String build) {
            long last = work.lastMillis("builds", build);
            // A recorded compile time above zero is used as it is.
            if (last > 0) {
                return last;
            }
            return costs.computeIfAbsent(build, b -> {
                Set<Path> shared = new HashSet<>();
                work.unitsOf(b).forEach(u -> shared.addAll(u.dirs));
                long files = 0;
                for (Compile c : work.compilesOf(b)) {
                    for (Path dir : c.srcDirs) {
                        // Shared folders and missing folders do not count toward the build's own
                        // work.
                        if (shared.contains(dir) || !Files.isDirectory(dir)) {
                            continue;
                        }
                        try (Stream<Path> walk = Files.walk(dir)) {
                            files += walk.filter(f -> f.toString().endsWith(".scala")
                                    || f.toString().endsWith(".java")).count();
                        } catch (IOException | UncheckedIOException ignored) {
                        }
                    }
                }
                return files;
            });
        }

        synchronized void abort() {
            // Waiting workers wake and next() returns null from then on.
            aborted = true;
            notifyAll();
        }
    }

    public static final class Result {
        /**
         * Gradle task paths this item ran or would run.
         */
        public final List<String> tasks = new ArrayList<>();
        /**
         * Unit folders for a unit, compilations annotated for a build.
         */
        public int sourceSets;
        public long millis;
        /**
         * Time spent in the Gradle call alone, failed or not; millis covers the whole item.
         */
        public long compileMillis;
        /**
         * null on success; otherwise the description of the first failure.
         */
        public String error;
        public boolean upToDate;
    }

    private static Result runUnit(Work work, Unit u, boolean forced, Function<String, OutputStream> output) {
        long start = System.nanoTime();
        String fingerprint = fingerprint(u);
        JsonObject last = work.recorded("units", u.key);
        // The unit has worked before if the last record says so or its output already holds class
        // files.
        boolean everWorked = last != null && last.get("ok").getAsBoolean() || hasClasses(u.output());
        Result result = new Result();
        result.tasks.add(u.rep.buildId + ":" + u.taskName());
        // An unchanged fingerprint and no force allow skipping, though only in the two cases
        // below.
        if (!forced && last != null && fingerprint.equals(string(last, "fingerprint"))) {
            // A successful record counts only while the output folder still exists; otherwise the
            // unit compiles again.
            if (last.get("ok").getAsBoolean() && Files.isDirectory(u.output())) {
                result.upToDate = true;
                result.millis = (System.nanoTime() - start) / 1_000_000;
                return result;
            }
            // The failure is recorded with this fingerprint, so an unchanged unit that never
            // produced classes is given up on without running Gradle again.
            if (!last.get("ok").getAsBoolean() && !everWorked) {
                // Unchanged and never compiled on its own: each build compiles it instead.
                deactivate(work, u);
                result.error = "the shared folders did not compile on their own; compiling them in each build";
                result.upToDate = true;
                return result;
            }
        }
        ProjectSync.Plan plan = work.plans.get(u.rep.buildId);
        Path spec;
        try {
            // Written under the Work lock because it reads unit flags and unit lists that
            // deactivate changes on other threads.
            synchronized (work) {
                spec = writeSpec(work, u.rep.buildId);
            }
        } catch (IOException e) {
            result.error = SnoutEngine.describe(e);
            return result;
        }
        // The project part of the representative's task path, e.g. ":lib:core:compileScala" less
        // "compileScala" gives ":lib:core:", to which the unit's task name is appended.
        String projectPath = u.rep.task.substring(0, u.rep.task.length() - u.rep.taskName.length());
        // Runs in the representative's build, whose spec registers the unit task there.
        gradle(work, plan, List.of(projectPath + u.taskName()), spec, output.apply(u.rep.buildId), result);

        try {
            // Success mirrors the classes and records the fingerprint with the compile time.
            if (result.error == null) {
                u.folders = ScalaClassFolder.mirror(u.output(), u.mirrors(), u.dirs);
                work.record("units", u.key, fingerprint, true, result.compileMillis);
            } else if (!everWorked) {
                // The failure is recorded so the next unchanged run deactivates the unit without
                // calling Gradle.
                work.record("units", u.key, fingerprint, false, result.compileMillis);
                deactivate(work, u);
            } else {
                // Keep what an earlier run wrote, and drop the record so the next run retries.
                u.folders = ScalaClassFolder.mirror(u.output(), u.mirrors(), u.dirs);
                // Removing the record means the next run compiles it again even when nothing
                // changed.
                work.record("units", u.key, null, false, 0);
            }
            synchronized (work) {
                for (Compile c : u.users) {
                    // Only compilations already annotated are rewritten, now with the unit's new
                    // folders.
                    JsonObject bridge = object(c.sourceSet, "scalaBridge");
                    if (bridge != null) {
                        annotate(c, ownFolders(c));
                    }
                }
            }
        } catch (IOException e) {
            // An earlier Gradle error is kept over a later I/O error.
            result.error = result.error != null ? result.error : SnoutEngine.describe(e);
        }
        result.sourceSets = u.folders.size();
        result.millis = (System.nanoTime() - start) / 1_000_000;
        return result;
    }

    /** Hands a unit's folders back to every build that shares them. */
    private static void deactivate(Work work, Unit u) {
        // Other workers read the units and rewrite the annotations at the same time, so all of it
        // happens under the Work's lock.
        synchronized (work) {
            // Once inactive, the unit is left out of specs and of later runs.
            u.active = false;
            for (Compile c : u.users) {
                c.units.remove(u);
            }
            // Losing a unit can leave a build without units, which moves its outputs back, so
            // every compilation's directory and annotation is recomputed, not only the users'.
            for (Compile c : work.compiles) {
                c.compiledDir = compiledDir(work, c);
                try {
                    annotate(c, ScalaClassFolder.planned(mirrorRoot(c.compiledDir), ownRoots(c)));
                } catch (IOException e) {
                    // Rethrown unchecked; in a worker this fails the run.
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private static List<ScalaClassFolder.Folder> ownFolders(Compile c) throws IOException {
        // Planned rather than mirrored, from the compilation's current compiledDir and the roots
        // no unit took over.
        return ScalaClassFolder.planned(mirrorRoot(c.compiledDir), ownRoots(c));
    }

    private static Result runBuild(Work work, String buildId, boolean forced, Function<String, OutputStream> output) {
        long start = System.nanoTime();
        Result result = new Result();
        List<Compile> compiles = work.compilesOf(buildId);
        // The build's compile task paths, without duplicates, in compilation order; all of them
        // run when the build compiles.
        compiles.forEach(c -> {
            if (!result.tasks.contains(c.task)) {
                result.tasks.add(c.task);
            }
        });
        String fingerprint = fingerprint(work, buildId);
        JsonObject last = work.recorded("builds", buildId);
        // Every compilation's output folder must exist for a skip.
        boolean present = compiles.stream().allMatch(c -> Files.isDirectory(c.compiledDir));
        // Compiles when forced, when an output is missing, when there is no record, when the last
        // run failed, or when the fingerprint changed.
        if (forced || !present || last == null || !last.get("ok").getAsBoolean()
                || !fingerprint.equals(string(last, "fingerprint"))) {
            Path spec = null;
            try {
                // Only a build with units gets a spec; without one, gradle() adds no share script
                // and uses the build root.
                if (work.bridged(buildId)) {
                    spec = writeSpec(work, buildId);
                }
            } catch (IOException e) {
                result.error = SnoutEngine.describe(e);
                return result;
            }
            gradle(work, work.plans.get(buildId), result.tasks, spec, output.apply(buildId), result);
            // A failure stores a null fingerprint, which removes the record so the next run
            // compiles again.
            work.record("builds", buildId, result.error == null ? fingerprint : null, result.error == null,
                    result.compileMillis);
        } else {
            result.upToDate = true;
        }
        try {
            synchronized (work) {
                for (Compile c : compiles) {
                    // The mirrors are refreshed even when the build was up to date or failed, so
                    // the annotations match what is on disk.
                    annotate(c, ScalaClassFolder.mirror(c.compiledDir, mirrorRoot(c.compiledDir), ownRoots(c)));
                    result.sourceSets++;
                }
            }
        } catch (IOException e) {
            result.error = result.error != null ? result.error : SnoutEngine.describe(e);
        }
        result.millis = (System.nanoTime() - start) / 1_000_000;
        return result;
    }

    private static void gradle(Work work, ProjectSync.Plan plan, List<String> tasks, Path spec,
                               OutputStream output, Result result) {
        long start = System.nanoTime();
        Sync.Options options = plan.options();
        try {
            List<Path> initScripts = new ArrayList<>();
            // With a spec the bridge root is used, so the build writes into the same place
            // compiledDir points to; without one, the build root.
            File root = spec != null ? options.bridgeRoot : options.buildRoot;
            if (root != null) {
                initScripts.add(Sync.buildDirInitScript(root));
            }
            // The compiler memory script is added to every run.
            initScripts.add(compilerMemoryInitScript());
            if (spec != null) {
                initScripts.add(shareInitScript());
            }
            try (ProjectConnection connection = Sync.connector(plan.rootDir(), options).connect()) {
                List<String> args = Sync.arguments(initScripts, options.projectCacheDir, options);
                // Gradle's --continue keeps other tasks running after one fails, so one broken
                // compilation does not hide the others' results.
                args.add("--continue");
                if (spec != null) {
                    args.add("-D" + SPEC_PROPERTY + "=" + spec.toAbsolutePath());
                }
                BuildLauncher launcher = connection.newBuild()
                        .forTasks(tasks.toArray(new String[0]))
                        .withArguments(args);
                if (options.javaHome != null) {
                    launcher.setJavaHome(options.javaHome);
                }
                // Output goes nowhere when the caller gives no stream for this build.
                OutputStream out = output != null ? output : OutputStream.nullOutputStream();
                launcher.setStandardOutput(out);
                launcher.setStandardError(out);
                launcher.setColorOutput(false);
                launcher.run();
            }
        } catch (BuildException e) {
            // Either way the error is only recorded in the result, never thrown, so the caller
            // decides from result.error.
            result.error = SnoutEngine.describe(e);
        } catch (IOException | RuntimeException e) {
            result.error = SnoutEngine.describe(e);
        }
        // Measured whether the call succeeded or not; these times are what the state records.
        result.compileMillis = (System.nanoTime() - start) / 1_000_000;
    }

    /**
     * Writes a build's share spec under the bridge root, leaving the file
     * untouched when its content is unchanged.
     */
    static Path writeSpec(Work work, String buildId) throws IOException {
        JsonObject spec = new JsonObject();
        Set<String> classes = new LinkedHashSet<>();
        JsonArray users = new JsonArray();
        JsonArray units = new JsonArray();
        // Each compilation that receives units gets a user entry naming its project key, source
        // set, the folders to exclude and the unit outputs to add.
        for (Compile c : work.compilesOf(buildId)) {
            if (c.units.isEmpty()) {
                continue;
            }
            JsonObject user = new JsonObject();
            user.addProperty("project", c.projectKey);
            user.addProperty("sourceSet", c.sourceSetName);
            JsonArray exclude = new JsonArray();
            JsonArray userClasses = new JsonArray();
            for (Unit u : c.units) {
                u.dirs.forEach(d -> exclude.add(d.toString()));
                userClasses.add(u.output().toString());
                // The union over the whole build; the init script gives it to every compile task
                // of a project that has no user entry.
                classes.add(u.output().toString());
            }
            user.add("exclude", exclude);
            user.add("classes", userClasses);
            users.add(user);
        }
        // Only active units whose representative lives in this build are defined here; other
        // builds just receive their outputs.
        for (Unit u : work.units) {
            if (!u.active || !u.rep.buildId.equals(buildId)) {
                continue;
            }
            JsonObject unit = new JsonObject();
            unit.addProperty("project", u.rep.projectKey);
            unit.addProperty("task", u.taskName());
            unit.addProperty("from", u.rep.taskName);
            JsonArray dirs = new JsonArray();
            u.dirs.forEach(d -> dirs.add(d.toString()));
            unit.add("dirs", dirs);
            unit.add("includes", strings(u.rep.includes));
            unit.add("excludes", strings(u.rep.excludes));
            unit.addProperty("output", u.output().toString());
            unit.addProperty("analysis", u.analysis().toString());
            // Every unit this one does not build on stays off its classpath.
            List<String> drop = new ArrayList<>(u.drop);
            for (Unit other : work.units) {
                if (!u.before.contains(other)) {
                    drop.add(other.output().toString());
                }
            }
            unit.add("drop", strings(drop));
            unit.add("add", strings(u.add));
            List<String> before = new ArrayList<>();
            // Only active earlier units are put on the classpath.
            u.before.stream().filter(b -> b.active).forEach(b -> before.add(b.output().toString()));
            unit.add("classes", strings(before));
            units.add(unit);
        }
        spec.add("classes", strings(new ArrayList<>(classes)));
        spec.add("users", users);
        spec.add("units", units);
        Path dir = work.plans.get(buildId).options().bridgeRoot.toPath().resolve("specs");
        Files.createDirectories(dir);
        // The file name comes from ProjectSync.key of the build's root dir, giving one spec per
        // build.
        Path file = dir.resolve(ProjectSync.key(work.plans.get(buildId).rootDir()) + ".json");
        String text = new GsonBuilder().setPrettyPrinting().create().toJson(spec);
        // An unchanged spec is not rewritten, so its file keeps its modification time.
        if (!Files.isRegularFile(file) || !Files.readString(file).equals(text)) {
            Files.writeString(file, text);
        }
        return file;
    }

    /**
     * Wires the units into each build. Does nothing unless the spec property
     * is set.
     */
    static Path shareInitScript() throws IOException {
        // The Groovy script exits unless the spec property is set, then matches each Gradle
        // project to spec entries by the same "root|path" key as projectKey; in user projects the
        // Scala task skips files under the shared folders (a trailing separator keeps "/a/src"
        // from matching "/a/src2"), and after evaluation every other compile task except the Java,
        // Groovy and Kotlin compilations of user source sets gets the unit classes; in
        // representative projects it registers each unit task copied from its source task, with
        // the classpath filtered by drop plus add and the earlier units' classes.
        String text = """
                // Generated by snout-engine: compiles Scala folders that several builds share once.
                def snoutSpecFile = System.getProperty('%s')
                if (snoutSpecFile == null || snoutSpecFile.isEmpty()) {
                    return
                }
                def snoutSpec = new groovy.json.JsonSlurper().parse(new File(snoutSpecFile))
                def snoutNorm = { String s -> new File(s).absoluteFile.toPath().normalize().toString() }
                gradle.allprojects { p ->
                    def key = snoutNorm(p.rootDir.path) + '|' + p.path
                    def users = snoutSpec.users.findAll { it.project == key }
                    def units = snoutSpec.units.findAll { it.project == key }
                    def extra = users.isEmpty() ? snoutSpec.classes : users.collectMany { it.classes }.unique()
                    p.plugins.withId('java') {
                        def skip = [] as Set
                        users.each { u ->
                            def ss = p.sourceSets.findByName(u.sourceSet)
                            if (ss == null) {
                                return
                            }
                            ['java', 'groovy', 'kotlin'].each { skip << ss.getCompileTaskName(it) }
                            def dirs = u.exclude.collect { snoutNorm(it) + File.separator }
                            def scalaTask = ss.getCompileTaskName('scala')
                            p.tasks.matching { it.name == scalaTask }.configureEach { t ->
                                t.exclude { e -> def f = e.file.absolutePath; dirs.any { f.startsWith(it) } }
                            }
                        }
                        if (!extra.isEmpty()) {
                            // After the plugins and the build script have set each task's classpath.
                            p.afterEvaluate {
                                p.tasks.withType(AbstractCompile).configureEach { t ->
                                    if (!t.name.startsWith('%s') && !skip.contains(t.name)) {
                                        t.classpath = t.classpath + p.files(extra)
                                    }
                                }
                            }
                        }
                    }
                    p.plugins.withId('scala') {
                        units.each { unit ->
                            p.tasks.register(unit.task, ScalaCompile) { t ->
                                def from = p.tasks.getByName(unit.from)
                                def drop = unit.drop.collect { snoutNorm(it) } as Set
                                t.classpath = from.classpath.filter { !drop.contains(snoutNorm(it.path)) } + p.files(unit.add) + p.files(unit.classes)
                                unit.dirs.each { t.source(it) }
                                if (unit.includes.isEmpty()) {
                                    t.include('**/*.java', '**/*.scala')
                                } else {
                                    t.include(unit.includes)
                                }
                                t.exclude(unit.excludes)
                                t.destinationDirectory.set(new File(unit.output))
                                def incremental = t.scalaCompileOptions.incrementalOptions
                                incremental.analysisFile.set(new File(unit.analysis))
                                try { incremental.classfileBackupDir.set(new File(unit.analysis + '.backup')) } catch (Throwable ignored) { }
                                try { t.analysisMappingFile.set(new File(unit.analysis + '.mapping')) } catch (Throwable ignored) { }
                                t.sourceCompatibility = from.sourceCompatibility
                                t.targetCompatibility = from.targetCompatibility
                                try { t.javaLauncher.set(from.javaLauncher) } catch (Throwable ignored) { }
                                t.options.encoding = from.options.encoding
                                t.options.compilerArgs = from.options.compilerArgs
                                t.scalaCompileOptions.additionalParameters = from.scalaCompileOptions.additionalParameters
                                t.scalaCompileOptions.forkOptions.memoryMaximumSize = from.scalaCompileOptions.forkOptions.memoryMaximumSize
                                t.scalaCompileOptions.forkOptions.jvmArgs = from.scalaCompileOptions.forkOptions.jvmArgs
                            }
                        }
                    }
                }
                """.formatted(SPEC_PROPERTY, SHARED_TASK);
        // The two placeholders are filled with the spec property name and the shared task prefix
        // before the script is written.
        return Sync.writeScript("snout-scala-share", text);
    }

    /** Gives Scala compilations that set no maximum heap one. */
    static Path compilerMemoryInitScript() throws IOException {
        // Only tasks with no maximum heap get the default; a value set by the build is left alone.
        String text = """
                // Generated by snout-engine: room for the Scala compiler when the build gives it none.
                gradle.allprojects { p ->
                    p.tasks.withType(ScalaCompile).configureEach { t ->
                        def fork = t.scalaCompileOptions.forkOptions
                        if (fork.memoryMaximumSize == null) {
                            fork.memoryMaximumSize = '%s'
                        }
                    }
                }
                """.formatted(SCALA_COMPILER_HEAP);
        return Sync.writeScript("snout-scala-memory", text);
    }

    /** Builds whose own source roots hold any of the files. */
    static Set<String> buildsHolding(Work work, List<Path> files) {
        Set<String> out = new LinkedHashSet<>();
        for (Compile c : work.compiles) {
            for (Path dir : ownRoots(c)) {
                // Only the roots the build still compiles itself count, so a file in a folder an
                // active unit owns maps to the unit, not to the builds.
                if (files.stream().anyMatch(f -> normalize(f).startsWith(dir))) {
                    out.add(c.buildId);
                }
            }
        }
        return out;
    }

    static Set<Unit> unitsHolding(Work work, List<Path> files) {
        Set<Unit> out = new LinkedHashSet<>();
        for (Unit u : work.units) {
            // Only active units count; a deactivated unit's folders are back in its users' own
            // roots and found by buildsHolding.
            if (u.active && u.dirs.stream().anyMatch(d -> files.stream().anyMatch(f -> normalize(f).startsWith(d)))) {
                out.add(u);
            }
        }
        return out;
    }

    static boolean holdsAny(JsonObject model, List<Path> files) {
        // True as soon as any file lies under any Scala source folder in the model; both sides are
        // made absolute and normalized before comparing.
        for (JsonObject scala : scalaSources(model)) {
            for (JsonElement d : scala.getAsJsonArray("srcDirs")) {
                Path dir = Path.of(d.getAsString()).toAbsolutePath().normalize();
                for (Path f : files) {
                    if (f.toAbsolutePath().normalize().startsWith(dir)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Every class folder recorded in the model. */
    static List<String> classFolders(JsonObject model) {
        List<String> out = new ArrayList<>();
        // Reads the folders annotate wrote; source sets without an annotation or without folders
        // add nothing.
        for (JsonElement b : model.getAsJsonArray("builds")) {
            for (JsonElement p : b.getAsJsonObject().getAsJsonArray("projects")) {
                JsonObject project = p.getAsJsonObject();
                if (!project.has("sourceSets")) {
                    continue;
                }
                for (JsonElement s : project.getAsJsonArray("sourceSets")) {
                    JsonObject bridge = object(s.getAsJsonObject(), "scalaBridge");
                    if (bridge != null && bridge.has("folders")) {
                        for (JsonElement f : bridge.getAsJsonArray("folders")) {
                            out.add(f.getAsJsonObject().get("classesDir").getAsString());
                        }
                    }
                }
            }
        }
        return out;
    }

    private static List<JsonObject> scalaSources(JsonObject model) {
        // Only Scala sources that list srcDirs are returned, in model order.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement b : model.getAsJsonArray("builds")) {
            for (JsonElement p : b.getAsJsonObject().getAsJsonArray("projects")) {
                JsonObject project = p.getAsJsonObject();
                if (!project.has("sourceSets")) {
                    continue;
                }
                for (JsonElement s : project.getAsJsonArray("sourceSets")) {
                    JsonObject scala = object(object(s.getAsJsonObject(), "sources"), "scala");
                    if (scala != null && scala.has("srcDirs")) {
                        out.add(scala);
                    }
                }
            }
        }
        return out;
    }

    private static boolean hasScalaFiles(JsonObject scala) {
        if (scala == null || !scala.has("srcDirs")) {
            return false;
        }
        for (JsonElement d : scala.getAsJsonArray("srcDirs")) {
            Path dir = Path.of(d.getAsString());
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                // Only .scala files count; a folder holding only Java files does not make a
                // compilation.
                if (files.anyMatch(f -> f.getFileName().toString().endsWith(".scala"))) {
                    return true;
                }
            } catch (IOException e) {
                // Escapes plan() unchecked; a missing folder is skipped before this can happen.
                throw new UncheckedIOException(e);
            }
        }
        return false;
    }

    private static boolean hasClasses(Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Any class file anywhere below counts; a walk failure counts as none.
            return walk.anyMatch(p -> p.toString().endsWith(".class"));
        } catch (IOException e) {
            return false;
        }
    }

    /** The Scala binary version on a classpath, or null when it holds no Scala library. */
    static String scalaBinaryVersion(List<JsonObject> classpath) {
        // The first org.scala-lang entry in classpath order that names a Scala library decides.
        for (JsonObject e : classpath) {
            String name = string(e, "name");
            String version = string(e, "version");
            if (!"org.scala-lang".equals(string(e, "group")) || name == null || version == null) {
                continue;
            }
            if (name.equals("scala3-library_3")) {
                return "3";
            }
            if (name.equals("scala-library")) {
                String[] parts = version.split("\\.");
                // "2.13.12" gives "2.13"; a version with a single part is returned whole.
                return parts.length >= 2 ? parts[0] + "." + parts[1] : version;
            }
        }
        return null;
    }

    /** Java language level as a number: 1.8 and 8 are the same language. */
    static int level(String l) {
        if (l == null) {
            return 0;
        }
        // "VERSION_1_8" becomes "1.8" and gives 8, "1.8" gives 8, "17" and "VERSION_17" give 17,
        // and "11.0.2" gives 11.
        String n = l.trim().replace("VERSION_", "").replace('_', '.');
        try {
            return n.startsWith("1.") ? Integer.parseInt(n.substring(2).split("\\.")[0]) : Integer.parseInt(n.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean atLeast(String version, int major, int minor) {
        if (version == null) {
            return false;
        }
        // "6.1" and "7.0-rc-1" pass for 6.1 while "6.0.1" does not; a missing minor counts as 0,
        // and null or unparsable input fails.
        String[] parts = version.split("[.\\-]");
        try {
            int ma = Integer.parseInt(parts[0]);
            int mi = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return ma > major || ma == major && mi >= minor;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Order of two versions, for choosing a group's newest. */
    static int compareVersions(String a, String b) {
        // A null version sorts below any other, and two nulls are equal.
        if (b == null) {
            return a == null ? 0 : 1;
        }
        if (a == null) {
            return -1;
        }
        String[] x = a.split("[.\\-+_]");
        String[] y = b.split("[.\\-+_]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "";
            String q = i < y.length ? y[i] : "";
            int c;
            // Numeric parts compare as numbers, so "1.10" is newer than "1.9"; two non-numeric
            // parts compare as strings.
            if (p.matches("\\d+") && q.matches("\\d+")) {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } else if (!p.isEmpty() && !q.isEmpty()) {
                c = p.compareTo(q);
            } else {
                // Suffixed versions sort before the plain one.
                c = p.isEmpty() ? (q.matches("\\d+") ? -1 : 1) : (p.matches("\\d+") ? 1 : -1);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The containing project, when this is a source directory. */
    static Path sharedBase(Path dir) {
        Path p = dir;
        // Looks at the folder, its parent and its grandparent: for /repo/common/src/main/scala,
        // "src" is two levels up, giving /repo/common; when no "src" is found the folder itself is
        // returned.
        for (int up = 0; up < 3 && p != null; up++, p = p.getParent()) {
            if (p.getFileName() != null && p.getFileName().toString().equals("src")) {
                return p.getParent() != null ? p.getParent() : dir;
            }
        }
        return dir;
    }

    static Path normalize(Path p) {
        // Made absolute against the working directory, with "." and ".." removed; symbolic links
        // are not resolved.
        return p.toAbsolutePath().normalize();
    }

    private static JsonArray strings(List<String> list) {
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            // JSON nulls are skipped; a missing key or a non-array value gives an empty list.
            if (!e.isJsonNull()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing or non-array value gives a fresh empty array, so loops over it just run zero
        // times.
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String string(JsonObject o, String key) {
        // Missing keys and JSON nulls both give null; a number returns its text.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static JsonObject object(JsonObject o, String key) {
        // A missing key or a value that is not an object gives null, which the other helpers
        // accept as their input.
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }
}
