/*
 * Flattens the model's gradleBuilds into Ref values, one per project of each build that is not
 * buildSrc, and answers lookups over that list. all rebuilds the list on every call, and find and
 * owner both scan it. owner matches a file against each source set's language source directories
 * by path prefix and picks the deepest match. Ref reads tasks, directory and source sets from its
 * project JSON and qualifies task paths with the included build's name.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Index over the merged model: every module, its Gradle build and source sets. */
final class Modules {

    private Modules() {}

    /** One module: a project of a Gradle build, with the build and project data. */
    record Ref(String id, String buildId, String includedBuild, String gradlePath,
               JsonObject gradleBuild, JsonObject project) {

        /** Fully qualified Gradle task path: included builds carry a leading {@code :name}. */
        String taskPath(String pathInBuild) {
            // For example, included build "lib" with ":core:test" gives ":lib:core:test"; a root
            // build keeps the path unchanged.
            return includedBuild == null ? pathInBuild : ":" + includedBuild + pathInBuild;
        }

        List<String> testTasks() {
            List<String> out = new ArrayList<>();
            JsonArray tasks = Engine.array(project, "testTasks");
            if (tasks != null) {
                for (JsonElement t : tasks) {
                    // A test task lacking a path passes null to taskPath, which yields null or
                    // ":name" plus "null".
                    out.add(taskPath(Engine.string(t.getAsJsonObject(), "path")));
                }
            }
            return out;
        }

        Path projectDir() {
            // Requires a projectDir string in the project data, since Path.of rejects null.
            return Path.of(Engine.string(project, "projectDir"));
        }

        List<JsonObject> sourceSets() {
            List<JsonObject> out = new ArrayList<>();
            JsonArray sets = Engine.array(project, "sourceSets");
            if (sets != null) {
                sets.forEach(s -> out.add(s.getAsJsonObject()));
            }
            return out;
        }

        /**
         * A source set is a test set if any test task lists it; otherwise the name decides:
         * "test", or a name ending in "Test" or "Tests", such as "integrationTest".
         */
        boolean isTestSourceSet(String name) {
            JsonArray tasks = Engine.array(project, "testTasks");
            if (tasks != null) {
                for (JsonElement t : tasks) {
                    JsonArray sets = Engine.array(t.getAsJsonObject(), "sourceSets");
                    if (sets != null) {
                        for (JsonElement s : sets) {
                            if (s.getAsString().equals(name)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return name.equals("test") || name.endsWith("Test") || name.endsWith("Tests");
        }
    }

    /**
     * Nothing is cached: each call walks the model again.
     */
    static List<Ref> all(JsonObject model) {
        List<Ref> out = new ArrayList<>();
        JsonArray builds = Engine.array(model, "gradleBuilds");
        if (builds == null) {
            return out;
        }
        for (JsonElement g : builds) {
            JsonObject gradleBuild = g.getAsJsonObject();
            String buildId = Engine.string(gradleBuild, "id");
            JsonArray inner = Engine.array(gradleBuild, "builds");
            if (inner == null) {
                continue;
            }
            for (JsonElement b : inner) {
                JsonObject build = b.getAsJsonObject();
                String kind = Engine.string(build, "kind");
                if ("buildSrc".equals(kind)) {
                    continue;
                }
                // Only root-kind builds lack an included name; every other kind that reaches here
                // uses its "name" field.
                String included = "root".equals(kind) ? null : Engine.string(build, "name");
                String prefix = included == null ? buildId : buildId + "/" + included;
                for (JsonElement p : Engine.array(build, "projects")) {
                    JsonObject project = p.getAsJsonObject();
                    String path = Engine.string(project, "path");
                    // For example, build "b", included build "lib" and project ":core" give
                    // "b/lib:core"; a root project ":" gives just "b".
                    String id = path == null || ":".equals(path)
                        ? prefix
                        : prefix + path;
                    out.add(new Ref(id, buildId, included, path, gradleBuild, project));
                }
            }
        }
        return out;
    }

    static Ref find(JsonObject model, String id) {
        for (Ref ref : all(model)) {
            // The first match in model order wins; null means no module has that id.
            if (ref.id().equals(id)) {
                return ref;
            }
        }
        return null;
    }

    /** Module whose source set contains this file. The most specific source dir wins, so a
     *  deeper test source set beats the main one; with preferTest, ties at equal depth go to
     *  the test side. */
    static Ref owner(JsonObject model, Path file, boolean preferTest) {
        // Normalizing both sides lets relative paths and ".." segments compare correctly as
        // prefixes.
        Path target = file.toAbsolutePath().normalize();
        Ref best = null;
        int bestDepth = -1;
        boolean bestTest = false;
        for (Ref ref : all(model)) {
            for (JsonObject set : ref.sourceSets()) {
                boolean test = ref.isTestSourceSet(Engine.string(set, "name"));
                for (Path root : sourceDirs(set)) {
                    Path r = root.toAbsolutePath().normalize();
                    // Path.startsWith compares whole name elements, so "/a/src2/X.java" does not
                    // fall under "/a/src".
                    if (!target.startsWith(r)) {
                        continue;
                    }
                    int depth = r.getNameCount();
                    // Depth is the source root's name count: /p/src/test/java (4) beats /p/src
                    // (2). At equal depth, a test set replaces a non-test best only with
                    // preferTest; otherwise the first match found stays.
                    boolean better = depth > bestDepth || depth == bestDepth && preferTest && test && !bestTest;
                    if (better) {
                        best = ref;
                        bestDepth = depth;
                        bestTest = test;
                    }
                }
            }
        }
        return best;
    }

    static List<Path> sourceDirs(JsonObject sourceSet) {
        List<Path> out = new ArrayList<>();
        JsonObject sources = sourceSet.has("sources") && sourceSet.get("sources").isJsonObject()
            ? sourceSet.getAsJsonObject("sources") : new JsonObject();
        // Only these four languages' srcDirs are collected; resource directories come from
        // resourceDirs.
        for (String language : new String[]{"java", "scala", "kotlin", "groovy"}) {
            JsonObject lang = sources.has(language) && sources.get(language).isJsonObject()
                ? sources.getAsJsonObject(language) : null;
            JsonArray dirs = Engine.array(lang, "srcDirs");
            if (dirs != null) {
                dirs.forEach(d -> out.add(Path.of(d.getAsString())));
            }
        }
        return out;
    }

    /**
     * Mirrors sourceDirs but reads only sources.resources.srcDirs.
     */
    static List<Path> resourceDirs(JsonObject sourceSet) {
        List<Path> out = new ArrayList<>();
        JsonObject sources = sourceSet.has("sources") && sourceSet.get("sources").isJsonObject()
            ? sourceSet.getAsJsonObject("sources") : new JsonObject();
        JsonObject resources = sources.has("resources") && sources.get("resources").isJsonObject()
            ? sources.getAsJsonObject("resources") : null;
        JsonArray dirs = Engine.array(resources, "srcDirs");
        if (dirs != null) {
            dirs.forEach(d -> out.add(Path.of(d.getAsString())));
        }
        return out;
    }
}
