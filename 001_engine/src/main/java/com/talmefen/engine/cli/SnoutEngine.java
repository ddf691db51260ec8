/*
 * Parses the command line and dispatches to one of two commands: `sync`, which fetches a project
 * model and prints or writes it as JSON, and `lsp`, which hands parsed options to the language
 * server runner. `run` returns the process exit code, and `main` exits with it. Code 2 means a
 * usage error, such as a bad command, option, value or folder. Code 1 means the sync or server
 * failed, or some build did not sync, and 0 means success. `sync` fills `ProjectSync.Options` and
 * its nested `sync` options, while `lsp` fills a single `Lsp.Options`, so the two option sets are
 * parsed by separate but parallel loops.
 */
package com.talmefen.engine.cli;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line entry point: {@code sync} builds the project model, {@code lsp} serves it.
 *
 * <p>Messages go to stderr; stdout carries only the model JSON of {@code sync} or the LSP
 * session.</p>
 */
public final class SnoutEngine {

    /**
     * The default shown for `--parallel` is computed once, when the class is initialised, by
     * calling `ProjectSync.defaultParallelism()`.
     */
    private static final String USAGE = String.join("\n",
            "usage: snout-engine sync <folder> [options]",
            "       snout-engine lsp <folder> [options]",
            "",
            "sync: finds the Gradle builds of the folder (the folder's own build, or every build under it),",
            "fetches each build's model (configuration only, no tasks run) and writes one project model as JSON.",
            "",
            "options:",
            "  --out < file>                write the model here instead of stdout",
            "  --java-home <dir>           preferred JDK for the Gradle daemons, used for every build whose",
            "                              Gradle runs on it (default: chosen per build from the JDKs found)",
            "  --jdk <dir>                 another JDK to choose from (repeatable)",
            "  --parallel <n>              builds synced at once (default: " + ProjectSync.defaultParallelism() + ")",
            "  --gradle-user-home <dir>    Gradle user home (default: ~/.gradle)",
            "  --project-cache-dir <dir>   keep Gradle's project caches out of the builds, one folder per build",
            "  --gradle-version <version>  use this Gradle version instead of the build's wrapper",
            "  --no-sources                do not look up source jars",
            "  --offline                   run Gradle offline",
            "  --verbose                   show Gradle's output on stderr",
            "  --maven-profiles <list>     Maven profiles to activate, and with ! to deactivate: a,!b",
            "  --daemon-idle-minutes <n>   stop the Gradle daemons after n minutes without a build (default: 15)",
            "",
            "lsp: syncs the model, compiles the Scala that Java code uses, then runs jdtls with the TalmeFen",
            "importer and java-debug, and speaks LSP on stdin and stdout: jdtls's methods, and the engine's",
            "own snout/ methods (Gradle tasks, tests, run configurations, launching and debugging, Scala,",
            "Spring), and the application properties and YAML files.",
            "Nothing is written into the project directory.",
            "",
            "options: --java-home, --jdk, --parallel, --gradle-user-home, --gradle-version, --no-sources,",
            "--offline, --verbose, --maven-profiles and --daemon-idle-minutes as for sync, and:",
            "  --cache-dir <dir>           caches, models and jdtls workspaces (default: the user cache dir)",
            "  --jdtls-java-home <dir>     Java 21+ for jdtls (default: this JVM)",
            "  --jdtls <dir>               jdtls installation (default: the bundled one)",
            "  --bundle <jar>              importer bundle (default: the bundled one)",
            "  --debug-bundle <jar>        java-debug bundle (default: the bundled one)",
            "  --no-debugger               do not load java-debug into jdtls",
            "  --spring-bundle <jar>       Spring support bundle (default: the bundled one)",
            "  --no-spring                 no Spring support",
            "  --no-scala-bridge           do not compile Scala for jdtls",
            "  --max-heap <size>           jdtls heap limit (default: 2G)",
            "  --jvm-arg <arg>             an extra JVM argument for jdtls (repeatable)");

    private SnoutEngine() {
    }

    public static void main(String[] args) {
        // Exit when the parent process does.
        Lsp.exitWithParent(System.err);
        // `run` never calls `System.exit` itself, so tests can call it with their own streams;
        // only `main` turns its result into the process status.
        System.exit(run(args, System.out, System.err));
    }

    static int run(String[] args, PrintStream stdout, PrintStream stderr) {
        // `lsp` is checked before the usage test, and it also needs a folder argument. A lone
        // `lsp` has length 1, so it falls through to the usage message with code 2.
        if (args.length >= 2 && "lsp".equals(args[0])) {
            return lsp(args, stderr);
        }
        if (args.length < 2 || !"sync".equals(args[0])) {
            stderr.println(USAGE);
            return 2;
        }
        // The outer options hold what spans all builds (JDKs, parallelism, Maven profiles, cache
        // dir), and `project.sync` holds the per-build Gradle settings that the loop below fills.
        var project = new ProjectSync.Options();
        var options = project.sync;
        options.projectDir = new File(args[1]);
        // `sync` has no `--cache-dir` option, so it always uses the default cache dir that `lsp`
        // also starts from.
        project.cacheDir = Lsp.defaultCacheDir();
        File out = null;
        boolean verbose = false;
        try {
            // Parsing starts at index 2, after the command and the folder.
            for (int i = 2; i < args.length; i++) {
                boolean absent = false;
                switch (args[i]) {
                // Every value-taking option reads its value with `args[++i]`, which also skips the
                // value on the next pass. If the option is the last argument, that index is out of
                // range and the catch below reports it.
                case "--out" -> out = new File(args[++i]);
                case "--java-home" -> options.javaHome = new File(args[++i]);
                case "--jdk" -> project.jdks.add(new File(args[++i]));
                case "--parallel" -> project.parallel = Integer.parseInt(args[++i]);
                case "--gradle-user-home" -> options.gradleUserHome = new File(args[++i]);
                case "--project-cache-dir" -> options.projectCacheDir = new File(args[++i]);
                case "--gradle-version" -> options.gradleVersion = args[++i];
                case "--no-sources" -> options.sources = false;
                case "--offline" -> options.offline = true;
                case "--verbose" -> verbose = true;
                // Unlike the other options, this one takes effect during parsing through a static
                // call on `Daemons` rather than being stored in the options.
                case "--daemon-idle-minutes" -> Daemons.idleMinutes(Integer.parseInt(args[++i]));
                case "--maven-profiles" -> project.mavenProfiles.addAll(profiles(args[++i]));
                default -> absent = true;
                }
                if (absent) {
                    // `i` was not advanced for an unmatched argument, so `args[i]` is the unknown
                    // option itself.
                    stderr.println("unknown option: " + args[i] + "\n\n" + USAGE);
                    return 2;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index can only overrun when a value-taking option is the last argument, so the
            // last argument names it. For example, `sync dir --out` overruns at index 3 and
            // reports "missing value for --out".
            stderr.println("missing value for " + args[args.length - 1] + "\n\n" + USAGE);
            return 2;
        } catch (NumberFormatException e) {
            // `Integer.parseInt` puts the bad input in its message, e.g. `For input string: "x"`
            // for `--parallel x`.
            stderr.println("not a number: " + e.getMessage() + "\n\n" + USAGE);
            return 2;
        }
        // The folder is checked only after all options parse, so option errors are reported first.
        if (!options.projectDir.isDirectory()) {
            stderr.println("not a directory: " + options.projectDir);
            return 2;
        }
        MavenHome.cacheDir(project.cacheDir);
        // Without `--verbose`, Gradle's output is discarded, which keeps stdout free for the JSON.
        options.gradleOutput = verbose ? stderr : OutputStream.nullOutputStream();
        project.log = verbose ? stderr : null;
        try {
            // The daemon registry is keyed on the canonical project folder. `getCanonicalFile` can
            // throw, and that case is reported like a missing folder.
            options.daemonRegistry =
                    Daemons.registry(project.cacheDir, options.projectDir.getCanonicalFile());
        } catch (IOException e) {
            stderr.println("not a directory: " + options.projectDir);
            return 2;
        }
        try {
            JsonObject model = ProjectSync.run(project);
            // Pretty-printed, with null fields kept.
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls()
                    .create();
            String json = gson.toJson(model);
            // The JSON goes to stdout only when `--out` was not given. Otherwise stdout stays
            // empty.
            if (out == null) {
                stdout.println(json);
            } else {
                // Taking the absolute file first gives a relative name such as `model.json` the
                // working directory as its parent, so missing directories can be created.
                File parent = out.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    Files.createDirectories(parent.toPath());
                }
                // The trailing newline matches what `println` writes in the stdout case.
                Files.writeString(out.toPath(), json + "\n", StandardCharsets.UTF_8);
            }
            // The summary goes to stderr in both cases, so it never mixes with the JSON.
            stderr.println(summary(model));
            // The model is still emitted when some builds failed, but the exit code is then 1.
            return ProjectSync.anyFailed(model) ? 1 : 0;
        } catch (Exception e) {
            stderr.println("sync failed: " + describe(e));
            return 1;
        }
    }

    /**
     * Uses the same parsing scheme as `run`, but into `Lsp.Options`. `--out` and
     * `--project-cache-dir` are not accepted here and are reported as unknown options.
     */
    private static int lsp(String[] args, PrintStream stderr) {
        var options = new Lsp.Options();
        options.projectDir = new File(args[1]);
        try {
            for (int i = 2; i < args.length; i++) {
                boolean absent = false;
                switch (args[i]) {
                case "--java-home" -> options.javaHome = new File(args[++i]);
                case "--jdk" -> options.jdks.add(new File(args[++i]));
                case "--parallel" -> options.parallel = Integer.parseInt(args[++i]);
                case "--gradle-user-home" -> options.gradleUserHome = new File(args[++i]);
                case "--gradle-version" -> options.gradleVersion = args[++i];
                case "--no-sources" -> options.sources = false;
                case "--offline" -> options.offline = true;
                // Here verbosity is handed to `Lsp` as an option, instead of being wired to
                // streams as in `sync`.
                case "--verbose" -> options.verbose = true;
                case "--daemon-idle-minutes" -> Daemons.idleMinutes(Integer.parseInt(args[++i]));
                case "--cache-dir" -> options.cacheDir = new File(args[++i]);
                case "--jdtls-java-home" -> options.jdtlsJavaHome = new File(args[++i]);
                case "--jdtls" -> options.jdtlsHome = new File(args[++i]);
                case "--bundle" -> options.bundle = new File(args[++i]);
                case "--debug-bundle" -> options.debugBundle = new File(args[++i]);
                case "--no-debugger" -> options.debugger = false;
                case "--spring-bundle" -> options.springBundle = new File(args[++i]);
                case "--no-spring" -> options.spring = false;
                case "--no-scala-bridge" -> options.scalaBridge = false;
                case "--max-heap" -> options.maxHeap = args[++i];
                case "--jvm-arg" -> options.jvmArgs.add(args[++i]);
                case "--maven-profiles" -> options.mavenProfiles.addAll(profiles(args[++i]));
                default -> absent = true;
                }
                if (absent) {
                    stderr.println("unknown option: " + args[i] + "\n\n" + USAGE);
                    return 2;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            stderr.println("missing value for " + args[args.length - 1] + "\n\n" + USAGE);
            return 2;
        } catch (NumberFormatException e) {
            stderr.println("not a number: " + e.getMessage() + "\n\n" + USAGE);
            return 2;
        }
        if (!options.projectDir.isDirectory()) {
            stderr.println("not a directory: " + options.projectDir);
            return 2;
        }
        try {
            // Whatever code `Lsp.run` returns becomes the process exit code.
            return Lsp.run(options, stderr);
        } catch (Exception e) {
            stderr.println("snout-engine lsp failed: " + describe(e));
            return 1;
        }
    }

    /**
     * Splits on commas, drops blank entries and trims the rest, keeping any `!` prefix for the
     * caller to interpret. For example, `"a, !b,,"` gives `[a, !b]`.
     */
    static List<String> profiles(String list) {
        var out = new ArrayList<String>();
        for (String profile : list.split(",")) {
            if (!profile.isBlank()) {
                out.add(profile.trim());
            }
        }
        return out;
    }

    /**
     * Counts builds by status. `syncing` builds are listed as still syncing, and every other
     * status except `synced` is listed as failed with its `reason`. `stale` builds additionally
     * note that the last good model is used.
     */
    static String summary(JsonObject model) {
        int synced = 0;
        int projects = 0;
        int errors = 0;
        var failed = new ArrayList<String>();
        var late = new ArrayList<String>();
        for (JsonElement g : model.getAsJsonArray("gradleBuilds")) {
            JsonObject gradleBuild = g.getAsJsonObject();
            String status = gradleBuild.get("status").getAsString();
            if ("syncing".equals(status)) {
                late.add(gradleBuild.get("id").getAsString());
                continue;
            }
            if (!"synced".equals(status)) {
                failed.add(gradleBuild.get("id").getAsString() + " ("
                        + gradleBuild.get("reason").getAsString()
                        + ("stale".equals(status) ? "; using the last good model" : "") + ")");
                continue;
            }
            // Projects and errors are counted only for synced builds. Errors include both the
            // build-level lists and each project's own list.
            synced++;
            for (JsonElement b : gradleBuild.getAsJsonArray("builds")) {
                JsonObject build = b.getAsJsonObject();
                projects += build.getAsJsonArray("projects").size();
                errors += build.getAsJsonArray("errors").size();
                for (JsonElement p : build.getAsJsonArray("projects")) {
                    errors += p.getAsJsonObject().getAsJsonArray("errors").size();
                }
            }
        }
        // The total is synced plus failed plus still syncing. For example, one build of each
        // status gives "synced 1 of 3 build(s)", followed by the failed and still-syncing lists.
        return String.format("synced %d of %d build(s), %d project(s) in %d ms; %d error(s)%s%s",
                synced, synced + failed.size() + late.size(), projects,
                model.get("syncMillis").getAsLong(), errors,
                failed.isEmpty() ? "" : "; failed: " + String.join(", ", failed),
                late.isEmpty() ? "" : "; still syncing: " + String.join(", ", late));
    }

    static String describe(Throwable e) {
        // `String.valueOf` turns a null message into "null" rather than throwing.
        var sb = new StringBuilder(String.valueOf(e.getMessage()));
        Throwable cause = e.getCause();
        // Appends one "caused by" line per cause, and stops at a cause that returns itself from
        // `getCause`.
        while (cause != null && cause != cause.getCause()) {
            sb.append("\n  caused by: ").append(cause.getMessage());
            cause = cause.getCause();
        }
        return sb.toString();
    }
}
