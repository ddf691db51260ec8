/*
 * Turns a sync model into generator runs and executes them. jobs walks the model's gradleBuilds
 * entries that have a plan and the status "synced". For Maven builds it collects the paths of
 * projects whose generators have not yet filled target/generated-sources. For Gradle builds it
 * collects prefixed generator task names, along with the ids of the modules the build owns. run
 * sends each job to a Maven subprocess or a Gradle tooling-API launch and returns null on success
 * or a short failure text. runAll runs jobs one after another and logs one line per job.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.ProjectConnection;

/**
 * Runs the code generators that the synced builds' source sets declare, with
 * Gradle or Maven depending on the build.
 */
final class Generators {
    /** One run: the plan whose build it belongs to, the tasks to run, and the build's modules. */
    record Job(ProjectSync.Plan plan, List<String> tasks, List<String> modules) {}

    private Generators() {}

    /**
     * The generator tasks each synced build declares, one job per build with
     * anything to run. The tasks come from the model.
     */
    static List<Job> jobs(JsonObject model, Map<String, ProjectSync.Plan> plans) {
        List<Job> out = new ArrayList<>();
        for (JsonElement g : array(model, "gradleBuilds")) {
            JsonObject gradleBuild = g.getAsJsonObject();
            // Plans are keyed by the model's build id; an entry without a plan, or whose status is
            // not "synced", yields no job.
            ProjectSync.Plan plan = plans.get(string(gradleBuild, "id"));
            if (plan == null || !"synced".equals(string(gradleBuild, "status"))) continue;
            // A LinkedHashSet keeps first-seen order and drops duplicates, so a task named by
            // several source sets runs once.
            Set<String> tasks = new LinkedHashSet<>();
            if (plan.maven()) {
                // Maven projects with generators whose generated-sources directory is still empty.
                for (JsonElement b : array(gradleBuild, "builds")) {
                    for (JsonElement p : array(b.getAsJsonObject(), "projects")) {
                        JsonObject project = p.getAsJsonObject();
                        boolean generates = false;
                        for (JsonElement s : array(project, "sourceSets"))
                            generates |= array(s.getAsJsonObject(), "generators").iterator().hasNext();
                        String dir = string(project, "projectDir");
                        // A missing directory also makes filled false, so it counts as empty and
                        // the project's path is queued.
                        if (generates && dir != null && !filled(Path.of(dir, "target", "generated-sources")))
                            tasks.add(string(project, "path"));
                    }
                }
            }
            // An empty list for Maven plans skips the Gradle task collection entirely.
            for (JsonElement b : plan.maven() ? List.<JsonElement>of() : array(gradleBuild, "builds")) {
                JsonObject build = b.getAsJsonObject();
                String kind = string(build, "kind");
                // A root build adds no prefix; an included build "lib" turns generator ":gen" into
                // ":lib:gen"; other kinds get null and are skipped.
                String prefix = "root".equals(kind) ? ""
                        : "included".equals(kind) ? ":" + string(build, "name") : null;
                if (prefix == null) continue; // only root and included builds
                for (JsonElement p : array(build, "projects"))
                    for (JsonElement s : array(p.getAsJsonObject(), "sourceSets"))
                        for (JsonElement t : array(s.getAsJsonObject(), "generators"))
                            tasks.add(prefix + t.getAsString());
            }
            // A build with nothing to generate yields no job.
            if (tasks.isEmpty()) continue;
            List<String> modules = new ArrayList<>();
            for (JsonElement m : array(model, "modules")) {
                JsonObject module = m.getAsJsonObject();
                // Only modules whose "build" equals this plan's id and that carry an id are
                // listed.
                if (plan.id().equals(string(module, "build"))
                        && string(module, "id") != null) modules.add(string(module, "id"));
            }
            out.add(new Job(plan, new ArrayList<>(tasks), modules));
        }
        return out;
    }

    /** Whether a directory exists and holds anything at all. */
    static boolean filled(Path dir) {
        try (Stream<Path> list = Files.list(dir)) {
            // Files.list throws for a missing path or a non-directory, which the catch turns into
            // false.
            return list.findAny().isPresent();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Run one job, streaming the build's output to the given stream if any.
     *
     * @return the failure description, or null when the tasks ran
     */
    static String run(Job job, OutputStream output) {
        return job.plan().maven() ? runMaven(job, output) : runGradle(job, output);
    }

    /**
     * Run Maven up to process-sources for the listed projects. On failure the
     * first few [ERROR] lines make up the description.
     */
    private static String runMaven(Job job, OutputStream output) {
        MavenRuns.Invocation inv = new MavenRuns.Invocation();
        inv.plan = job.plan();
        // A null output still gets a working stream, so progress printing never needs a null
        // check.
        PrintStream progress = new PrintStream(output == null
                ? OutputStream.nullOutputStream() : output, true, StandardCharsets.UTF_8);
        try {
            List<String> command = MavenRuns.base(inv, progress);
            // List.contains tests for an entry equal to ":", the root path; tasks [":", ":api"]
            // therefore build the whole reactor without -pl.
            if (!job.tasks().contains(":")) { // the root project means the whole reactor
                command.add("-pl");
                // Tasks [":api", ":core"] become "-pl :api,:core".
                command.add(String.join(",", job.tasks()));
            }
            // Lets the remaining modules build after one fails, so more sources get generated.
            command.add("--fail-at-end");
            command.add("process-sources");
            ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(job.plan().rootDir())
                    .redirectErrorStream(true);
            if (job.plan().options().javaHome != null)
                builder.environment().put("JAVA_HOME", job.plan().options().javaHome.getAbsolutePath());
            String home = MavenEnv.userHome().toString();
            // Passes user.home through MAVEN_OPTS only when MavenEnv's home differs from this
            // JVM's and MavenEnv.optsProperty returns null for it.
            if (!home.equals(System.getProperty("user.home")) && MavenEnv.optsProperty("user.home") == null) {
                String opts = builder.environment().getOrDefault("MAVEN_OPTS", "");
                // trim drops the leading space when MAVEN_OPTS was empty.
                builder.environment().put("MAVEN_OPTS", (opts + " -Duser.home=" + home).trim());
            }
            Process process = builder.start();
            // Closing stdin gives Maven end of input instead of leaving it waiting on a read.
            process.getOutputStream().close();
            List<String> errors = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    progress.println(line);
                    if (line.startsWith("[ERROR]") && errors.size() < 3) {
                        // substring(7) removes the seven characters of "[ERROR]"; at most three
                        // such lines are kept.
                        errors.add(line.substring(7).trim());
                    }
                }
            }
            // The wait comes after the output is fully read, so the process cannot block on a full
            // pipe first.
            int exit = process.waitFor();
            return exit == 0 ? null
                    : errors.isEmpty() ? "Maven exited with " + exit : String.join(" ", errors);
        } catch (IOException e) {
            return SnoutEngine.describe(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the caught exception cleared, so callers can still see
            // it.
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }

    private static String runGradle(Job job, OutputStream output) {
        Sync.Options options = job.plan().options();
        try (ProjectConnection connection = Sync.connector(job.plan().rootDir(), options).connect()) {
            List<Path> scripts = new ArrayList<>();
            if (options.buildRoot != null) scripts.add(Sync.buildDirInitScript(options.buildRoot));
            List<String> args = Sync.arguments(scripts, options.projectCacheDir, options);
            // The connection closes when the try block ends, including the failure paths.
            args.add("--continue"); // keep going past the first failing task
            BuildLauncher launcher = connection.newBuild()
                    .forTasks(job.tasks().toArray(new String[0]))
                    .withArguments(args);
            if (options.javaHome != null) launcher.setJavaHome(options.javaHome);
            OutputStream out = output == null ? OutputStream.nullOutputStream() : output;
            // Standard error goes through a Tail whose text is read back if the build throws.
            GradleSaid.Tail stderr = new GradleSaid.Tail(output);
            launcher.setStandardOutput(out);
            launcher.setStandardError(stderr);
            try {
                launcher.run();
                return null;
            } catch (RuntimeException e) {
                // GradleSaid's extraction from that text is preferred; the exception's description
                // is the fallback.
                String said = GradleSaid.whatWentWrong(stderr.text());
                return said != null ? said : SnoutEngine.describe(e);
            }
        } catch (IOException | RuntimeException e) {
            // Covers failures to connect or to prepare arguments, before any launch.
            return SnoutEngine.describe(e);
        }
    }

    /** Run every job, one build at a time, logging the outcome of each. */
    static void runAll(Collection<Job> jobs, PrintStream log, boolean verbose) {
        for (Job job : jobs) {
            long start = System.nanoTime();
            // In verbose mode the build's output streams into the log itself; otherwise it is
            // discarded.
            String error = run(job, verbose ? log : null);
            long millis = (System.nanoTime() - start) / 1_000_000;
            // Only the first line of the error goes in the log.
            String first = error == null ? null
                    : error.strip().lines().findFirst().orElse(error);
            // Example: "snout-engine: generated sources in app (:gen) in 120 ms".
            log.println("snout-engine: " + (error == null
                    ? "generated sources" : "could not generate all sources")
                    + " in " + job.plan().id() + " (" + String.join(" ", job.tasks()) + ")"
                    + " in " + millis + " ms" + (first == null ? "" : ": " + first));
        }
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A null object, a missing key or a non-array value all give an empty list, so callers'
        // loops simply skip.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : List.of();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // JSON null and missing keys both give null; getAsString throws for objects and arrays.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
