/*
 * Records the inputs that produced a resolved model, and later checks whether those inputs still
 * hold. inputs builds a JSON record with the format version, the options key, one signature string
 * per plan, and a path-sorted map from each watched path to its current hash. write stores that
 * record, and read loads it back, yielding null when it is absent or unparsable. changed compares
 * a fresh plan signature and options key against the record, re-hashes every recorded path, and
 * returns the first difference as text. uncertain separately names builds whose resolution should
 * rerun even when no watched file changed.
 */
package com.talmefen.engine.cli;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The sync's short-term memory: the inputs that produced a model. The next run diffs current
 * inputs against this and either skips re-resolving Gradle or names what changed.
 */
final class ModelCache {

    /**
     * Any record carrying another value fails the first check in changed, so bumping this
     * invalidates every stored record.
     */
    static final String VERSION = "1";

    private ModelCache() {}

    /**
     * Hashes are taken at call time, so the record reflects the disk as it is when this runs, with
     * paths supplied by files().
     */
    static JsonObject inputs(JsonObject model, List<ProjectSync.Plan> plans, String optionsKey,
                             File gradleUserHome) {
        JsonObject out = new JsonObject();
        out.addProperty("version", VERSION);
        out.addProperty("options", optionsKey);
        out.add("plans", plans(plans));
        JsonObject files = new JsonObject();
        for (Map.Entry<String, String> e : hashes(files(model, plans, gradleUserHome)).entrySet()) {
            files.addProperty(e.getKey(), e.getValue());
        }
        out.add("files", files);
        return out;
    }

    /** @return null when the model can be reused as is, otherwise why it cannot. */
    static String changed(JsonObject recorded, List<ProjectSync.Plan> plans, String optionsKey) {
        // A missing record and a record with another format version are reported alike.
        if (recorded == null || !VERSION.equals(string(recorded, "version"))) {
            return "no record of the last sync";
        }
        if (!optionsKey.equals(string(recorded, "options"))) {
            return "the engine or its options changed";
        }
        // JsonArray equality is order-sensitive, so the same plans in a different order also count
        // as a change.
        if (!plans(plans).equals(recorded.get("plans"))) {
            return "the builds or their JDKs changed";
        }
        // Only the paths recorded last time are re-hashed; the watched set is not recomputed from
        // the current model here.
        JsonObject files = recorded.has("files") ? recorded.getAsJsonObject("files") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : files.entrySet()) {
            // An absent path hashes to "missing", so deleting or creating a watched file changes
            // its value, while a file that stays absent still matches.
            String now = hash(e.getKey());
            if (!now.equals(e.getValue().getAsString())) {
                return e.getKey() + " changed";
            }
        }
        return null;
    }

    /** The recorded inputs in this file, or null if there are none or they cannot be read. */
    static JsonObject read(Path file) {
        try {
            // A non-object top level throws inside the try, so it also yields null.
            return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static void write(Path file, JsonObject inputs) throws IOException {
        // The temp file is created beside the target so the move stays on one file system, which
        // ATOMIC_MOVE needs; the target path must have a parent directory.
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(inputs));
        // Replacing atomically: a crash must never leave a torn record behind.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Each plan becomes one pipe-joined string of id, absolute root, Gradle version, Java home
     * (empty when unset) and needsJdk, for example "app|/w/app|8.5||false".
     */
    private static JsonArray plans(List<ProjectSync.Plan> plans) {
        JsonArray out = new JsonArray();
        for (ProjectSync.Plan p : plans) {
            out.add(p.id() + "|" + p.rootDir().getAbsolutePath() + "|" + p.gradleVersion() + "|"
                + (p.options().javaHome == null ? "" : p.options().javaHome.getAbsolutePath()) + "|"
                + p.needsJdk());
        }
        return out;
    }

    /** Everything whose change must force re-resolution: wrappers, scripts, catalogs, buildSrc. */
    static Set<String> files(JsonObject model, List<ProjectSync.Plan> plans, File gradleUserHome) {
        // Insertion order is kept and duplicates collapse; hashes() re-sorts the paths anyway.
        Set<String> out = new LinkedHashSet<>();

        // Everything Gradle declared it reads, with engine-owned files weeded out.
        for (JsonElement g : array(model, "gradleScripts")) {
            for (JsonElement f : array(g.getAsJsonObject(), "files")) {
                // Script entries without a path are skipped rather than recorded as null.
                String path = string(f.getAsJsonObject(), "path");
                if (path != null) {
                    out.add(path);
                }
            }
        }
        // Roots start from the plans' directories and gain each reported build rootDir except
        // buildSrc builds.
        Set<String> roots = new LinkedHashSet<>();
        plans.forEach(plan -> roots.add(plan.rootDir().getAbsolutePath()));
        for (JsonElement g : array(model, "gradleBuilds")) {
            JsonObject entry = g.getAsJsonObject();
            for (JsonElement b : array(entry, "builds")) {
                JsonObject build = b.getAsJsonObject();
                if (string(build, "rootDir") != null && !"buildSrc".equals(string(build, "kind"))) {
                    roots.add(string(build, "rootDir"));
                }
                for (JsonElement p : array(build, "projects")) {
                    JsonObject buildInfo = object(p.getAsJsonObject(), "build");
                    for (JsonElement t : array(buildInfo, "resyncTriggers")) {
                        String path = t.getAsString();
                        // Separators on both sides mean only a whole path segment with that name
                        // excludes a trigger.
                        if (!path.contains(File.separator + "snout-engine" + File.separator)) {
                            out.add(path);
                        }
                    }
                }
            }
        }

        // The fixed manifests, whether or not they existed at resolution time.
        for (String root : roots) {
            // These are listed whether or not they exist; an absent one hashes to "missing", so
            // creating it later changes the record.
            for (String name : List.of(
                "settings.gradle", "settings.gradle.kts",
                "build.gradle", "build.gradle.kts",
                "gradle.properties", "gradle/wrapper/gradle-wrapper.properties",
                "gradle/libs.versions.toml",
                "pom.xml", ".mvn/maven.config", ".mvn/wrapper/maven-wrapper.properties")) {
                out.add(new File(root, name).getAbsolutePath());
            }
            out.add(new File(root, "buildSrc").getAbsolutePath() + "/**");
        }

        // Without an explicit Gradle user home, .gradle under the JVM's user.home is used.
        File userHome = gradleUserHome != null ? gradleUserHome : new File(System.getProperty("user.home"), ".gradle");
        out.add(new File(userHome, "gradle.properties").getAbsolutePath());
        out.add(new File(userHome, "init.gradle").getAbsolutePath());
        out.add(new File(userHome, "init.gradle.kts").getAbsolutePath());   // KTS variant
        out.add(new File(userHome, "init.d").getAbsolutePath() + "/**");
        return out;
    }

    private static Map<String, String> hashes(Set<String> files) {
        // TreeMap keeps the keys sorted, so the written JSON has a stable order from run to run.
        Map<String, String> out = new TreeMap<>();
        files.forEach(f -> out.put(f, hash(f)));
        return out;
    }

    /** Content hash for a file, a stable hash of file metadata for a directory (path/**). */
    static String hash(String path) {
        try {
            if (path.endsWith("/**")) {
                Path dir = Path.of(path.substring(0, path.length() - 3));
                if (!Files.isDirectory(dir)) {
                    return "missing";
                }
                StringBuilder s = new StringBuilder();
                List<String> lines = new ArrayList<>();
                Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                        String name = d.getFileName().toString();
                        // The walk root is always entered; only nested directories named build or
                        // .gradle are pruned.
                        return d.equals(dir) || !(name.equals("build") || name.equals(".gradle"))
                            ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;  // build output noise
                    }

                    @Override
                    public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                        // Each file contributes its relative path, size and modification time in
                        // millis, so touching a file changes the hash even when its bytes are
                        // unchanged.
                        lines.add(dir.relativize(f) + " " + attrs.size() + " "
                            + attrs.lastModifiedTime().toMillis());
                        return FileVisitResult.CONTINUE;
                    }
                });
                // Sorting makes the digest independent of the order in which the file system lists
                // entries.
                lines.sort(null);
                lines.forEach(l -> s.append(l).append('\n'));
                return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
            }
            Path file = Path.of(path);
            // Directories and other non-regular paths without the suffix also report "missing".
            return Files.isRegularFile(file) ? Sync.sha256(Files.readAllBytes(file)) : "missing";
        } catch (IOException | RuntimeException e) {
            // A fixed string means a path that stays unreadable compares equal across runs rather
            // than forcing a change.
            return "unreadable";
        }
    }

    /** Network-shaped failures: worth another attempt. */
    private static final Pattern TRANSIENT = Pattern.compile(
        "Could not download|Could not GET|Could not HEAD|Connection refused|Connection reset|"
        + "connect timed out|Read timed out|No cached version|offline mode|"
        + "daemon disappeared|UnknownHost|Could not install Gradle distribution");

    /**
     * Builds whose dependencies must be resolved live, because their outcome can change under
     * an untouched disk: late results, dynamic/snapshot versions, and builds whose resolution
     * failed, unless the failure names a needed JDK or is not network-shaped.
     */
    static Set<String> uncertain(JsonObject model) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement g : array(model, "gradleBuilds")) {
            JsonObject entry = g.getAsJsonObject();
            String id = string(entry, "id");
            String status = string(entry, "status");
            String error = string(entry, "error");
            // A true "late" flag takes precedence over any status.
            if (entry.has("late") && entry.get("late").getAsBoolean()) {
                // Marked late: its result was not taken, so do it again.
                out.add(id);
            } else if ("failed".equals(status) || "stale".equals(status)) {
                // A failure counts as deterministic when needsJdk is present or the error text
                // matches none of the network patterns, for example "Could not find method foo()";
                // "Connection reset by peer" matches and is retried. A failure with no error text
                // and no needsJdk falls through to a retry.
                if (entry.has("needsJdk") || (error != null && !TRANSIENT.matcher(error).find())) {
                    if (dynamic(entry)) {
                        out.add(id);
                    }
                    continue;   // deterministic failure: only moving dependencies force another try
                }
                out.add(id);    // network-shaped failures get tried again
            } else if (dynamic(entry)) {
                out.add(id);
            }
        }
        return out;
    }

    /** Is any of the build's dependencies moving under a stable model? */
    private static boolean dynamic(JsonObject entry) {
        // Walks builds, then projects, then source sets, then both classpaths, returning on the
        // first moving entry.
        for (JsonElement b : array(entry, "builds")) {
            for (JsonElement p : array(b.getAsJsonObject(), "projects")) {
                for (JsonElement s : array(p.getAsJsonObject(), "sourceSets")) {
                    for (String key : List.of("compileClasspath", "runtimeClasspath")) {
                        for (JsonElement e : array(s.getAsJsonObject(), key)) {
                            JsonObject c = e.getAsJsonObject();
                            String version = string(c, "version");
                            // Versions such as "1.+", "2.0-SNAPSHOT" or "latest.release" count as
                            // moving.
                            if (version != null && (version.contains("+") || version.contains("SNAPSHOT")
                                    || version.startsWith("latest."))) {
                                return true;
                            }
                            // A resolved module whose cached file has vanished must be resolved again.
                            String file = string(c, "file");
                            if (file != null && "module".equals(string(c, "kind")) && !new File(file).exists()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static String string(JsonObject o, String key) {
        // A null object, an absent key or a JSON null all give null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject object(JsonObject o, String key) {
        // Returns null for non-objects; array() accepts that null and gives an empty array, so
        // chained lookups need no null checks.
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
}
