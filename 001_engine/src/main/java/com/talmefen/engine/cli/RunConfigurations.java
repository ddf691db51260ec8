/*
 * Turns the project model JSON into a flat array of run configurations, one group per module in
 * the order `Modules.all` yields them. For each module, `derive` adds configurations in a fixed
 * order: Spring Boot main and run tasks, the application plugin's main and run task, main classes
 * found by scanning sources, then test tasks. The per-module `mains` set lets each main class
 * produce at most one "main" configuration, and the earliest source wins. Every configuration
 * starts from `base`, so it carries an id, kind, module and build. The source scan matches text
 * with regexes instead of parsing, and caps the number of files it reads.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Derives the project's runnable configurations from the project model: Spring Boot
 * and application main classes, Gradle and Maven run tasks, main methods found in
 * the sources, and test tasks.
 */
final class RunConfigurations {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private RunConfigurations() {
    }

    /**
     * The derived configurations. A non-null {@code onlyModule} restricts the
     * derivation to that one module.
     */
    static JsonArray derive(JsonObject model, String onlyModule) {
        JsonArray out = new JsonArray();
        for (Modules.Ref module : Modules.all(model)) {
            // With `onlyModule` set, every module whose id differs is skipped, so a module id not
            // in the model gives an empty array.
            if (onlyModule != null && !onlyModule.equals(module.id())) {
                continue;
            }
            derive(module, out);
        }
        return out;
    }

    private static void derive(Modules.Ref module, JsonArray out) {
        // Main classes that already have a "main" configuration in this module, in the order they
        // were added.
        Set<String> mains = new LinkedHashSet<>();

        JsonObject boot = object(module.project(), "springBoot");
        if (boot != null) {
            // Precedence runs: explicit `mainClass`, then bootRun's, the boot jar's, the jar
            // manifest's, then the first candidate. Null or blank values fall through, so a blank
            // `mainClass` with `bootJarMainClass` "a.B" picks "a.B".
            String mainClass = firstNonBlank(Engine.string(boot, "mainClass"),
                    Engine.string(object(boot, "bootRun"), "mainClass"), Engine.string(boot, "bootJarMainClass"),
                    Engine.string(boot, "jarManifestMainClass"), first(Engine.array(boot, "mainClassCandidates")));
            if (mainClass != null) {
                JsonObject c = main(module, mainClass);
                c.addProperty("springBoot", true);
                JsonObject run = object(boot, "bootRun");
                if (run != null) {
                    // These replace the empty arrays set by `main`. The same applies to
                    // `workingDir` below, which overrides the module project directory.
                    c.add("jvmArgs", run.has("jvmArgs") ? run.get("jvmArgs") : new JsonArray());
                    c.add("args", run.has("args") ? run.get("args") : new JsonArray());
                    if (Engine.string(run, "workingDir") != null) {
                        c.addProperty("workingDir", Engine.string(run, "workingDir"));
                    }
                }
                out.add(c);
                mains.add(mainClass);
            }
            // Maven's Spring Boot run goal
            JsonObject mavenRun = object(boot, "run");
            if (mavenRun != null && Engine.string(mavenRun, "goal") != null) {
                // The id is "maven:<module id>:<goal>", while the display name uses the project's
                // "name" property instead of the module id.
                JsonObject g = base(module, "maven", "maven:" + module.id() + ":" + Engine.string(mavenRun, "goal"));
                g.addProperty("name",
                        module.project().get("name").getAsString() + ": " + Engine.string(mavenRun, "goal"));
                g.addProperty("goals", Engine.string(mavenRun, "goal"));
                g.addProperty("springBoot", true);
                out.add(g);
            }
            JsonObject run = object(boot, "bootRun");
            if (run != null && Engine.string(run, "task") != null) {
                // A bootRun task gets its own Gradle configuration even when no main class was
                // resolved above.
                JsonObject g = gradle(module, module.taskPath(Engine.string(run, "task")));
                g.addProperty("springBoot", true);
                out.add(g);
            }
        }

        JsonObject application = object(module.project(), "application");
        if (application != null) {
            String mainClass = Engine.string(application, "mainClass");
            // `add` returns false when Spring Boot already emitted this class, so no second
            // configuration is made and the application's `jvmArgs` are not applied.
            if (mainClass != null && mains.add(mainClass)) {
                JsonObject c = main(module, mainClass);
                c.add("jvmArgs", application.has("jvmArgs") ? application.get("jvmArgs") : new JsonArray());
                out.add(c);
            }
            // The run task is added whether or not the main configuration above was skipped as a
            // duplicate.
            if (Engine.string(application, "runTask") != null) {
                out.add(gradle(module, module.taskPath(Engine.string(application, "runTask"))));
            }
        }

        // main methods found in the sources that nothing declared
        for (String mainClass : scanMains(module)) {
            // Scanned names come sorted, and any class already emitted above is skipped.
            if (mains.add(mainClass)) {
                out.add(main(module, mainClass));
            }
        }

        for (String task : module.testTasks()) {
            JsonObject c = base(module, "tests", "tests:" + module.id() + ":" + task);
            // the last segment of a task path; a plain task name is used whole
            c.addProperty("name", module.id() + ": " + task.substring(task.lastIndexOf(':') + 1));
            c.addProperty("task", task);
            out.add(c);
        }
    }

    private static JsonObject main(Modules.Ref module, String mainClass) {
        JsonObject c = base(module, "main", "main:" + module.id() + ":" + mainClass);
        // The display name is the simple class name: "com.acme.Main" gives "Main", and a name with
        // no dot is used whole.
        c.addProperty("name", mainClass.substring(mainClass.lastIndexOf('.') + 1));
        c.addProperty("mainClass", mainClass);
        c.addProperty("workingDir", module.projectDir().toString());
        c.add("args", new JsonArray());
        c.add("jvmArgs", new JsonArray());
        return c;
    }

    /** A configuration that runs a Gradle task of the module. */
    private static JsonObject gradle(Modules.Ref module, String task) {
        JsonObject c = base(module, "gradle", "gradle:" + module.id() + ":" + task);
        // For example, ":app:bootRun" gives "app: bootRun"; the full task path stays in "task" and
        // in the id.
        c.addProperty("name", module.id() + ": " + task.substring(task.lastIndexOf(':') + 1));
        c.addProperty("task", task);
        return c;
    }

    /**
     * The id prefix repeats the kind, so ids of different kinds for the same module and name
     * cannot collide.
     */
    private static JsonObject base(Modules.Ref module, String kind, String id) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("kind", kind);
        c.addProperty("module", module.id());
        c.addProperty("build", module.buildId());
        return c;
    }

    /** Most source files read by one module's main-method scan. */
    private static final int MAX_FILES = 20_000;

    /**
     * With MULTILINE, ^ matches at each line start, and only the first package declaration found
     * is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)", Pattern.MULTILINE);
    /**
     * Needs "static" followed by optional modifiers, "void main(", an optional final, and String
     * with [] or varargs; the parameter name and closing parenthesis are not checked.
     */
    private static final Pattern JAVA_MAIN = Pattern.compile(
            "\\bstatic\\s+(?:(?:public|final|synchronized|strictfp)\\s+)*void\\s+main\\s*\\(\\s*"
                    + "(?:final\\s+)?String\\s*(?:\\[\\s*]|\\.\\.\\.)");

    private static final Pattern JAVA_MAIN_PUBLIC_FIRST = Pattern.compile(
            "\\bpublic\\s+(?:(?:final|synchronized|strictfp)\\s+)*static\\s+(?:(?:final|synchronized|strictfp)\\s+)*void\\s+main\\s*\\(\\s*"
                    + "(?:final\\s+)?String\\s*(?:\\[\\s*]|\\.\\.\\.)");
    /**
     * Matches "def main(<name>: Array[String])" with any spacing.
     */
    private static final Pattern SCALA_MAIN = Pattern.compile(
            "\\bdef\\s+main\\s*\\(\\s*\\w+\\s*:\\s*Array\\s*\\[\\s*String\\s*]\\s*\\)");
    /**
     * Every object declaration, whose match offset `mains` uses to find which object encloses a
     * main method.
     */
    private static final Pattern SCALA_OBJECT = Pattern.compile("\\bobject\\s+(\\w+)");
    private static final Pattern SCALA_APP = Pattern.compile("\\bobject\\s+(\\w+)\\s+extends\\s+App\\b");

    /**
     * Fully-qualified main classes under the module's non-test source sets, found in
     * Java and Scala files.
     */
    static List<String> scanMains(Modules.Ref module) {
        // The `TreeSet` removes duplicates across files and sorts the result by name.
        Set<String> found = new TreeSet<>();
        // shared across all of this module's source directories
        int[] budget = {MAX_FILES};
        for (JsonObject set : module.sourceSets()) {
            // Test source sets are skipped, so test classes with main methods are not offered.
            if (module.isTestSourceSet(Engine.string(set, "name"))) {
                continue;
            }
            for (Path dir : Modules.sourceDirs(set)) {
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                // An I/O error ends only this directory's walk; names found and budget used up to
                // that point are kept.
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.filter(p -> {
                                String n = p.getFileName().toString();
                                return n.endsWith(".java") || n.endsWith(".scala");
                            })
                            .limit(budget[0])
                            .forEach(file -> {
                                budget[0]--;
                                found.addAll(mains(file));
                            });
                } catch (IOException | UncheckedIOException ignored) {
                }
            }
        }
        return new ArrayList<>(found);
    }

    /** Fully-qualified main classes declared in one file. */
    static List<String> mains(Path file) {
        String text;
        try {
            // `readString` decodes UTF-8 and throws on malformed input, so such a file yields no
            // main classes.
            text = Files.readString(file);
        } catch (IOException | UncheckedIOException e) {
            return List.of();
        }
        return mains(file.getFileName().toString(), text);
    }

    /** Fully-qualified main classes declared in one file's source text. */
    static List<String> mains(String fileName, String text) {
        // Every pattern needs "main" or "App" in the text, so files lacking both skip the regex
        // work.
        if (!text.contains("main") && !text.contains("App")) {
            return List.of();
        }
        Matcher pkg = PACKAGE.matcher(text);
        // A file in the default package gets no prefix.
        String prefix = pkg.find() ? pkg.group(1) + '.' : "";
        List<String> out = new ArrayList<>();
        if (fileName.endsWith(".java")) {
            if (JAVA_MAIN.matcher(text).find() || JAVA_MAIN_PUBLIC_FIRST.matcher(text).find()) {
                // The class name comes from the file name, not the declared type: "Tool.java" in
                // package a.b gives "a.b.Tool".
                out.add(prefix + fileName.substring(0, fileName.length() - ".java".length()));
            }
        } else {
            // Offsets are inserted in ascending order because `find` scans forward, and the map
            // keeps that order.
            Map<Integer, String> objects = new LinkedHashMap<>();
            Matcher o = SCALA_OBJECT.matcher(text);
            while (o.find()) {
                objects.put(o.start(), o.group(1));
            }
            Matcher m = SCALA_MAIN.matcher(text);
            while (m.find()) {
                String owner = null;
                // The owner is the last object starting before the main method. With objects A at
                // offset 10 and B at offset 200, a main at offset 250 belongs to B; a main before
                // any object is ignored.
                for (Map.Entry<Integer, String> e : objects.entrySet()) {
                    if (e.getKey() < m.start()) {
                        owner = e.getValue();
                    }
                }
                if (owner != null && !out.contains(prefix + owner)) {
                    out.add(prefix + owner);
                }
            }
            Matcher app = SCALA_APP.matcher(text);
            while (app.find()) {
                if (!out.contains(prefix + app.group(1))) {
                    out.add(prefix + app.group(1));
                }
            }
        }
        return out;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Only the first element is read, and an empty array gives null.
     */
    private static String first(JsonArray array) {
        return array == null || array.isEmpty() ? null : array.get(0).getAsString();
    }

    private static JsonObject object(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        // Null for a missing key or for a value that is not a JSON object.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
