package com.talmefen.engine.cli;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * The LSP driver: syncs the project's builds into model.json, starts jdtls with the model's
 * path, and proxies Eclipse JDT.LS stdio.
 */
final class Lsp {
    /** How long the started Gradle daemons get to stop. */
    static final long DAEMON_GRACE_MILLIS = 3000;

    /** The symbolic name of the compiler-resources fragment. */
    static final String COMPILER_RESOURCES_FRAGMENT = "com.talmefen.engine.compiler.resources";

    /** Its version. */
    static final String COMPILER_RESOURCES_VERSION = "1.0.0";

    static final class Options {
        /** The project to serve. */
        File projectDir;
        /** Gradle's Java. */
        File javaHome;
        /** jdtls's Java. Null uses this JVM; jdtls needs Java 21+. */
        File jdtlsJavaHome;
        /** The cache root; null uses the platform default. */
        File cacheDir;
        /** A JDT.LS install; null uses the installed copy. */
        File jdtlsHome;
        /** The importer bundle's jar; null uses the installed one. */
        File bundle;
        /** A debug bundle to load instead of the installed one. */
        File debugBundle;
        /** Whether to load a debug bundle at all. */
        boolean debugger = true;
        /** A Spring bundle; null uses the installed one. */
        File springBundle;
        /** Whether to load a Spring bundle at all. */
        boolean spring = true;
        /** The Gradle user home. */
        File gradleUserHome;
        /** A version to request, instead of what the wrapper pins. Null keeps the pinned one. */
        String gradleVersion;
        /** Whether to plan and run the Scala bridge. */
        boolean scalaBridge = true;
        /** Whether library sources are requested. */
        boolean sources = true;
        /** Whether to resolve from local caches only. */
        boolean offline;
        /** Whether Gradle's output goes to the log. */
        boolean verbose;
        /** jdtls's maximum heap (-Xmx), or "auto" to size it. */
        String maxHeap = "auto";
        /** Extra JVM arguments for jdtls, following the defaults so they win. */
        final List<String> jvmArgs = new ArrayList<>();
        /** Extra JDKs for compiling. */
        final List<File> jdks = new ArrayList<>();
        /** Builds synced at once; 0 keeps the default. */
        int parallel;
        /** Maven profiles to activate for every build (like mvn -P). */
        final List<String> mavenProfiles = new ArrayList<>();
    }

    private Lsp() {
    }

    static int run(Options options, PrintStream log) throws IOException, InterruptedException {
        File registry = Daemons.registry(cacheDir(options), options.projectDir.getCanonicalFile());
        AtomicBoolean stopped = new AtomicBoolean();
        // The flag makes sure the daemons are stopped once, whether the finally block or the
        // shutdown hook gets there first.
        Runnable stopDaemons = () -> {
            if (stopped.compareAndSet(false, true)) Daemons.stop(registry, DAEMON_GRACE_MILLIS, log);
        };
        Thread hook = new Thread(stopDaemons, "stop-gradle-daemons");
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            return session(options, log, registry);
        } finally {
            // This runs on a normal return or an exception. removeShutdownHook then throws
            // IllegalStateException if the JVM is already exiting.
            stopDaemons.run();
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // The JVM is already shutting down.
            }
        }
    }

    /** Milliseconds since this JVM process started. */
    static long sinceStart() {
        return System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    private static Path cacheDir(Options options) {
        return (options.cacheDir != null ? options.cacheDir.toPath() : defaultCacheDir()).toAbsolutePath();
    }

    private static int session(Options options, PrintStream log, File daemonRegistry)
            throws IOException, InterruptedException {
        // Only the framed writer gets stdout's descriptor; anything else written to System.out
        // goes to the log, so it cannot corrupt the protocol stream.
        BufferedOutputStream appOut = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
        // Anything printed to System.out from here on goes to the log, so stray prints cannot end
        // up in the framed LSP stream.
        System.setOut(log);
        // Readiness messages go straight to the app through the framed writer, even before jdtls
        // starts.
        Readiness readiness = new Readiness(message -> LspProxy.write(appOut, message));
        File projectDir = options.projectDir.getCanonicalFile();
        // The per-project caches are keyed by a hash of the project's path.
        String hash = Sync.sha256(projectDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        Path cache = cacheDir(options);
        Path home = cache.resolve("jdtls").resolve(hash);
        Files.createDirectories(home);
        Path modelFile = home.resolve("model.json");
        Path inputsFile = home.resolve("model-inputs.json");
        Path bridgeState = home.resolve("scala-bridge.json");
        // jdtls and the importer bundle: the given ones, else the installed ones.
        File jdtls = options.jdtlsHome != null ? options.jdtlsHome : installed("jdtls");
        File bundle = options.bundle != null ? options.bundle : installedBundle();
        // The debug bundle, unless the debugger is off: the given one, else the installed one, if any.
        File debugBundle = !options.debugger ? null
                : options.debugBundle != null ? options.debugBundle : installedDebugBundle();
        // jdtls runs on its own JVM, not Gradle's; it needs Java 21+.
        File javaBinary = javaExecutable(options.jdtlsJavaHome);
        checkJava(javaBinary, options.jdtlsJavaHome);
        ProjectSync.Options project = new ProjectSync.Options();
        Sync.Options sync = project.sync;
        sync.projectDir = projectDir;
        sync.javaHome = options.javaHome;
        sync.gradleUserHome = options.gradleUserHome;
        sync.gradleVersion = options.gradleVersion;
        sync.sources = options.sources;
        sync.offline = options.offline;
        sync.projectCacheDir = cache.resolve("gradle").resolve(hash).toFile();
        sync.buildRoot = cache.resolve("build").resolve(hash).toFile();
        sync.bridgeRoot = cache.resolve("bridge").resolve(hash).toFile();
        sync.daemonRegistry = daemonRegistry;
        // Gradle's console goes to the log only when verbose; quiet it otherwise.
        sync.gradleOutput = options.verbose ? log : OutputStream.nullOutputStream();
        project.jdks.addAll(options.jdks);
        project.mavenProfiles.addAll(options.mavenProfiles);
        project.cacheDir = cache;
        MavenHome.cacheDir(cache);
        project.log = log;
        if (options.parallel > 0) project.parallel = options.parallel;
        // Sync before the server starts, so its first compile sees the project. When nothing
        // changed since the last sync, that sync's model is used as-is; otherwise the builds
        // sync under one deadline and whatever misses it finishes later. A build that fails or
        // is still syncing takes the last good model's entry in its place.
        String optionsKey = optionsKey(options, sync);
        List<ProjectSync.Plan> plans = List.of();
        JsonObject inputs = null;
        Set<String> uncertain = Set.of();
        // The builds that missed the early deadline and still sync.
        Map<ProjectSync.Plan, CompletableFuture<JsonObject>> late = Map.of();
        JsonObject model;
        try {
            // What each build is made of.
            plans = ProjectSync.plan(project);
            JsonObject cached = readModel(modelFile);
            String changed = cached == null ? null
                    : ModelCache.changed(ModelCache.read(inputsFile), plans, optionsKey);
            if (cached != null && changed == null) {
                // Nothing changed: reuse the cached model; uncertain builds sync again later.
                model = cached;
                uncertain = ModelCache.uncertain(model);
                log.println("snout-engine: the builds did not change since the last sync; using its model"
                        + (uncertain.isEmpty() ? "" : " (" + uncertain.size() + " build(s) sync again in the background)"));
            } else {
                log.println("snout-engine: syncing " + projectDir
                        + (changed == null ? "" : " (" + changed + ")"));
                // Tell the app a sync is running.
                readiness.syncing();
                // Builds that have not finished within 2000 ms are returned in late and are
                // finished later by the Engine.
                ProjectSync.Early early = ProjectSync.syncEarly(project, plans, ProjectSync.LATE_QUIET_MILLIS);
                model = early.model();
                late = early.late();
                // Runs before the model is written, so modelFile still holds the previous sync's
                // model to copy stale entries from.
                int stale = keepLastGood(model, modelFile);
                if (stale > 0) log.println("snout-engine: using the last good model for "
                        + stale + " build(s) that failed or still sync");
                // The inputs this sync's model was built from.
                inputs = ModelCache.inputs(model, plans, optionsKey, options.gradleUserHome);
            }
            log.println("snout-engine: " + SnoutEngine.summary(model));
        } catch (IOException | RuntimeException e) {
            // A failed sync must not take the jdtls session down with it. The server then starts
            // on the last good model, or an empty one.
            log.println("snout-engine: sync failed: " + SnoutEngine.describe(e));
            // plans may still be the empty list here if planning itself threw.
            model = readModel(modelFile);
            if (model != null) {
                log.println("snout-engine: using the model from the last sync");
            } else {
                // modelVersion 2 and gradleBuilds are set so that readModel accepts this
                // placeholder on the next start.
                model = new JsonObject();
                model.addProperty("modelVersion", ProjectSync.MODEL_VERSION);
                model.addProperty("rootDir", projectDir.getAbsolutePath());
                model.add("gradleBuilds", new JsonArray());
                model.addProperty("syncError", SnoutEngine.describe(e));
            }
        }
        // Plan the Scala bridge now that the model is settled; its work starts later, under Engine.
        ScalaBridge.Work bridge = null;
        if (options.scalaBridge) {
            try {
                bridge = ScalaBridge.plan(model, plans, bridgeState);
                ScalaBridge.annotate(bridge);
            } catch (IOException | RuntimeException e) {
                log.println("snout-engine: could not plan the Scala bridge: " + SnoutEngine.describe(e));
                bridge = null;
            }
        }
        // Written before the server starts, since it is handed the file's path.
        writeAtomically(modelFile, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(model));
        // inputs is null when the cached model was reused or the sync failed. In both cases the
        // inputs file is left as it is.
        if (inputs != null) ModelCache.write(inputsFile, inputs);
        readiness.model(model);
        // The importer bundle, the debug and Spring bundles when present, and the
        // compiler-resources fragment.
        List<Path> bundles = new ArrayList<>();
        bundles.add(bundle.toPath());
        if (debugBundle != null) bundles.add(debugBundle.toPath());
        File springBundle = !options.spring ? null
                : options.springBundle != null ? options.springBundle : installedSpringBundle();
        if (springBundle != null) bundles.add(springBundle.toPath());
        // The fragment lives in the per-project home and is built only when missing.
        bundles.add(compilerResourcesFragment(home));
        // jdtls's platform configuration with these bundles added.
        Path config = prepareConfiguration(home.resolve("config"), jdtls.toPath(), bundles);
        List<String> command = new ArrayList<>();
        command.add(javaBinary.getAbsolutePath());
        command.add("-Declipse.application=org.eclipse.jdt.ls.core.id1");
        command.add("-Dosgi.bundles.defaultStartLevel=4");
        command.add("-Declipse.product=org.eclipse.jdt.ls.core.product");
        command.add("-Dosgi.checkConfiguration=true");
        command.add("-Djava.import.generatesMetadataFilesAtProjectRoot=false");
        // Where the server finds the model.
        command.add("-Dsnout.model=" + modelFile);
        // Do not memory-map opened jars.
        command.add("-Dsun.zip.disableMemoryMapping=true");
        // The heap and garbage-collector arguments.
        command.addAll(heapArguments(options.maxHeap, model, options.jvmArgs));
        command.add("--add-modules=ALL-SYSTEM");
        command.add("--add-opens"); command.add("java.base/java.util=ALL-UNNAMED");
        command.add("--add-opens"); command.add("java.base/java.lang=ALL-UNNAMED");
        command.addAll(options.jvmArgs);
        // The project's Lombok jar as a javaagent, unless the JVM arguments already attach one.
        File lombok = lombokAgent(model);
        // A user-supplied Lombok javaagent suppresses the automatic one, so the agent is not
        // attached twice.
        if (lombok != null && options.jvmArgs.stream()
                .noneMatch(a -> a.startsWith("-javaagent:") && a.contains("lombok"))) {
            command.add("-javaagent:" + lombok.getAbsolutePath());
        }
        command.add("-jar"); command.add(launcherJar(jdtls.toPath()).toString());
        command.add("-configuration"); command.add(config.toString());
        command.add("-data"); command.add(home.resolve("workspace").toString());
        // A server left from an earlier session may still hold the workspace's lock; stop it first.
        Leftovers.stopJdtls(home.resolve("workspace"), log);
        log.println("snout-engine: starting jdtls ("
                + command.stream().filter(a -> a.startsWith("-Xmx")).reduce((a, b) -> b).orElse("")
                + ", " + sinceStart() + " ms after the engine started)");
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        LspProxy proxy = new LspProxy(System.in, appOut, process, log);
        Engine engine = new Engine(model, plans, proxy::toApp, log, home.resolve("runs"));
        engine.attach(proxy);
        engine.attach(readiness);
        engine.modelFile(modelFile);
        engine.bridgeState(bridgeState);
        engine.verbose(options.verbose);
        engine.bridge(bridge);
        // The proxy and engine are attached to each other before any late-build or resync work
        // starts, because that work reports through the proxy.
        proxy.attach(engine);
        SpringSupport spring = springBundle == null ? null : new SpringSupport(proxy, proxy::toApp, log);
        if (spring != null) {
            proxy.attach(spring);
            engine.attach(spring);
        }
        // Start the planned Scala bridge work.
        if (bridge != null) engine.startScala(project.parallel);
        // Records the sync's inputs, so the next start can reuse its model.
        JsonObject synced = model;          // effectively final copies for the lambda
        List<ProjectSync.Plan> planned = plans;
        Runnable recordInputs = () -> {
            try {
                ModelCache.write(inputsFile,
                        ModelCache.inputs(synced, planned, optionsKey, options.gradleUserHome));
            } catch (IOException ioe) {
                log.println("snout-engine: could not record the sync's inputs: " + SnoutEngine.describe(ioe));
            }
        };
        engine.startGenerators(recordInputs);
        // Uncertain builds exist only when the cached model was reused. Late builds exist only
        // after a fresh sync, so at most one of these two calls runs.
        if (!uncertain.isEmpty()) engine.resyncLater(uncertain, project, recordInputs);
        if (!late.isEmpty()) engine.lateBuilds(late.values(), recordInputs);
        // If the JVM is killed while proxying, this hook still shuts down the engine and jdtls,
        // giving jdtls 5 seconds before it is killed.
        Thread stop = new Thread(() -> {
            engine.shutdown();
            stopProcess(process, 5);
        }, "stop-jdtls");
        Runtime.getRuntime().addShutdownHook(stop);
        int exit = proxy.run();
        // On a normal exit the engine is shut down here, and the hook is then removed so it does
        // not run again.
        engine.shutdown();
        if (spring != null) spring.shutdown();
        try {
            Runtime.getRuntime().removeShutdownHook(stop);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down.
        }
        return exit;
    }

    /**
     * Exits this JVM when the process that started it exits. Does nothing when there is no
     * such parent or it is pid 1.
     */
    static void exitWithParent(PrintStream log) {
        ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        // pid 1 means the original parent is gone and the process was reparented, so there is
        // nothing to watch.
        if (parent == null || parent.pid() <= 1) return;
        parent.onExit().thenRun(() -> {
            log.println("snout-engine: the app (pid " + parent.pid() + ") is gone; stopping");
            System.exit(0);
        });
    }

    static void stopProcess(Process process, int graceSeconds) {
        process.destroy();
        try {
            // If jdtls has not exited within the grace period it is killed. An interrupt also
            // kills it, and the interrupt flag is restored.
            if (!process.waitFor(graceSeconds, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /** The exported model, or null when there is none (first run) or it is from another version. */
    private static JsonObject readModel(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            JsonObject model = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only version 2 models with gradleBuilds are reused. Any other content is treated as
            // a cache miss.
            return model.has("modelVersion") && model.get("modelVersion").getAsInt() == ProjectSync.MODEL_VERSION
                    && model.has("gradleBuilds") ? model : null;
        } catch (IOException | RuntimeException e) {
            return null; // an unreadable cache is a miss, never a failure
        }
    }

    /** A hash of everything outside the plans that the model depends on. */
    static String optionsKey(Options options, Sync.Options sync) {
        StringBuilder s = new StringBuilder();
        // Bumping these numbers invalidates every cached model.
        s.append("model ").append(2).append(' ').append(1).append('\n');
        File plugin = Sync.pluginClasspath();
        s.append(plugin.getAbsolutePath()).append(' ').append(plugin.length())
                .append(' ').append(plugin.lastModified()).append('\n');
        s.append(sync.javaHome).append('\n')
                .append(options.jdks).append('\n')
                .append(sync.gradleUserHome).append('\n')
                .append(sync.gradleVersion).append('\n')
                .append(sync.sources).append(' ').append(sync.offline).append('\n')
                .append(sync.buildRoot).append('\n')
                // The Maven version and profiles.
                .append("maven ").append("3.9.16").append(' ').append(options.mavenProfiles).append('\n');
        return Sync.sha256(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The newest existing Lombok jar among the model's libraries, or null. */
    static File lombokAgent(JsonObject model) {
        File best = null;
        String bestVersion = null;
        for (JsonElement e : model.has("libraries") ? model.getAsJsonArray("libraries") : new JsonArray()) {
            JsonObject lib = e.getAsJsonObject();
            if (!"org.projectlombok".equals(string(lib, "group"))
                    || !"lombok".equals(string(lib, "name"))
                    || string(lib, "file") == null) continue;
            File file = new File(string(lib, "file"));
            String version = string(lib, "version");
            // A missing version loses to any present version. The first jar found wins when
            // versions are equal.
            if (file.isFile() && (best == null || compareVersions(version, bestVersion) > 0)) {
                best = file;
                bestVersion = version;
            }
        }
        return best;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    static int compareVersions(String a, String b) {
        // null sorts before any version, and two nulls are equal.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i] : "0", t = i < y.length ? y[i] : "0";
            // Numeric parts compare as numbers, so 1.10 is greater than 1.9. Mixed or text parts
            // compare as strings, and a missing part counts as "0", so 1.2 equals 1.2.0.
            int c = s.matches("\\d+") && t.matches("\\d+")
                    ? Long.compare(Long.parseLong(s), Long.parseLong(t)) : s.compareTo(t);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * jdtls's garbage-collector and heap arguments: the parallel collector unless the JVM
     * arguments choose one, a 100 MB initial heap, and the given or an estimated maximum heap.
     */
    static List<String> heapArguments(String maxHeap, JsonObject model, List<String> jvmArgs) {
        List<String> out = new ArrayList<>();
        // The Parallel GC defaults are added only when no -XX:+Use...GC flag is present, so they
        // never conflict with a user-chosen collector.
        if (jvmArgs.stream().noneMatch(a -> a.matches("-XX:\\+Use\\w+GC"))) {
            out.add("-XX:+UseParallelGC");
            out.add("-XX:GCTimeRatio=4");          // up to about 20% of the time in GC
            out.add("-XX:AdaptiveSizePolicyWeight=90");
        }
        out.add("-Xms100m");
        out.add("-Xmx" + (maxHeap != null && !maxHeap.equals("auto") ? maxHeap : autoHeap(model)));
        return out;
    }

    /**
     * The estimated maximum heap: 512 MB plus 150 MB per thousand Java and Scala sources plus
     * half a MB per library, rounded up to 256 MB, between 1 GB and the lesser of 8 GB and a
     * quarter of physical memory.
     */
    static String autoHeap(JsonObject model) {
        long files = 0;
        Set<String> dirs = new LinkedHashSet<>();
        for (JsonElement m : model.has("modules") ? model.getAsJsonArray("modules") : new JsonArray()) {
            JsonObject module = m.getAsJsonObject();
            for (JsonElement r : module.has("sourceRoots") ? module.getAsJsonArray("sourceRoots") : new JsonArray()) {
                JsonObject root = r.getAsJsonObject();
                // Roots that have an owner or are shared are skipped here. Shared roots are
                // counted once from sharedSourceRoots below, and the set drops a directory listed
                // twice, so no file is counted twice.
                if (!root.has("dir") || root.has("owner")
                        || root.has("shared") && root.get("shared").getAsBoolean()) continue;
                // type is read through String.valueOf, so a missing type is the text "null" and
                // still counts as a source root.
                if (!String.valueOf(root.get("type")).contains("resources")) dirs.add(root.get("dir").getAsString());
            }
        }
        for (JsonElement r : model.has("sharedSourceRoots") ? model.getAsJsonArray("sharedSourceRoots") : new JsonArray()) {
            JsonObject root = r.getAsJsonObject();
            if (root.has("dir") && !String.valueOf(root.get("type")).contains("resources")) {
                dirs.add(root.get("dir").getAsString());
            }
        }
        for (String dir : dirs) {
            Path d = Path.of(dir);
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> walk = Files.walk(d)) {
                files += walk.filter(f -> {
                    String n = f.getFileName().toString();
                    return n.endsWith(".java") || n.endsWith(".scala");
                }).count();
            } catch (IOException | RuntimeException ignored) {
                // an unreadable root adds nothing to the estimate
            }
        }
        int libraries = model.has("libraries") ? model.getAsJsonArray("libraries").size() : 0;
        // Integer arithmetic truncates each term. For example, 999 sources add 149 MB, and one
        // library adds nothing.
        long mb = 512 + files * 150 / 1000 + libraries / 2;
        // Rounds up to a multiple of 256 MB. For example, 2,000 sources and 300 libraries give 512
        // + 300 + 150 = 962 MB, which rounds to 1024 MB.
        mb = (mb + 255) / 256 * 256;
        long physical = physicalMemoryMb();
        long max = physical > 0 ? Math.min(8192, physical / 4) : 8192;
        // The cap is applied first and the 1 GB floor last, so on a machine with less than 4 GB of
        // memory the floor wins over the quarter-of-memory cap. With 16 GB the cap is 4096 MB, and
        // with 64 GB it is 8192 MB.
        mb = Math.max(1024, Math.min(max, mb));
        return mb + "m";
    }

    /** Physical memory in MB, or a negative number when the platform cannot report it. */
    private static long physicalMemoryMb() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean os)) return -1;
            return os.getTotalMemorySize() / (1024 * 1024);
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /**
     * Replaces the failed and still-syncing builds of {@code model} with their entries from
     * the last model, marked stale; returns how many were replaced.
     */
    static int keepLastGood(JsonObject model, Path lastModel) {
        if (!Files.isRegularFile(lastModel)) return 0;
        Map<String, JsonObject> previous = new HashMap<>();
        try {
            JsonObject last = JsonParser.parseString(Files.readString(lastModel)).getAsJsonObject();
            for (JsonElement g : last.has("gradleBuilds") ? last.getAsJsonArray("gradleBuilds")
                    : new JsonArray()) {
                JsonObject entry = g.getAsJsonObject();
                // An entry without a status counts as failed and is never reused.
                String status = entry.has("status") ? entry.get("status").getAsString() : "failed";
                if ("failed".equals(status) || "syncing".equals(status) || !entry.has("rootDir")) continue;
                previous.put(entry.get("rootDir").getAsString(), entry);
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        int replaced = 0;
        JsonArray builds = model.getAsJsonArray("gradleBuilds");
        for (int i = 0; i < builds.size(); i++) {
            JsonObject entry = builds.get(i).getAsJsonObject();
            // Entries are matched by rootDir, not id. The stale copy takes the current id.
            JsonObject last = previous.get(entry.get("rootDir").getAsString());
            String status = entry.get("status").getAsString();
            if (("failed".equals(status) || "syncing".equals(status)) && last != null) {
                JsonObject stale = last.deepCopy();
                stale.addProperty("id", entry.get("id").getAsString());
                stale.addProperty("status", "stale");
                // The current late marker, error, reason and needsJdk stay on the stale entry.
                stale.remove("late");
                if (entry.has("late")) stale.add("late", entry.get("late"));
                stale.add("error", entry.get("error"));
                stale.add("reason", entry.get("reason"));
                if (entry.has("needsJdk")) stale.add("needsJdk", entry.get("needsJdk"));
                builds.set(i, stale);
                replaced++;
            }
        }
        // Derived sections are rebuilt only when a build entry was actually swapped.
        if (replaced > 0) ProjectModel.assemble(model);
        return replaced;
    }

    /** Whether any build in the model has Scala sources. */
    static boolean hasScala(JsonObject model) {
        for (JsonElement b : model.getAsJsonArray("builds")) {
            for (JsonElement p : b.getAsJsonObject().getAsJsonArray("projects")) {
                JsonObject project = p.getAsJsonObject();
                if (!project.has("sourceSets")) continue;
                for (JsonElement s : project.getAsJsonArray("sourceSets")) {
                    JsonObject sources = s.getAsJsonObject().getAsJsonObject("sources");
                    if (sources != null && sources.has("scala")) return true;
                }
            }
        }
        return false;
    }

    /** The platform's cache location for TalmeFen. */
    static Path defaultCacheDir() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path userHome = Path.of(System.getProperty("user.home"));
        if (os.contains("mac")) return userHome.resolve("Library/Caches/TalmeFen");
        if (os.contains("win")) {
            String local = System.getenv("LOCALAPPDATA");
            return (local != null ? Path.of(local) : userHome.resolve("AppData/Local"))
                    .resolve("TalmeFen/Cache");
        }
        String xdg = System.getenv("XDG_CACHE_HOME");
        return (xdg != null && !xdg.isEmpty() ? Path.of(xdg) : userHome.resolve(".cache"))
                .resolve("TalmeFen");
    }

    /**
     * Writes JDT.LS's platform config.ini to {@code dir} with the bundles added and
     * {@code osgi.checkConfiguration} set, unless its stamp shows it is already current.
     */
    static Path prepareConfiguration(Path dir, Path jdtls, List<Path> bundles) throws IOException {
        Path template = jdtls.resolve(platformConfigDir()).resolve("config.ini");
        Properties ini = new Properties();
        try (Reader reader = Files.newBufferedReader(template, StandardCharsets.ISO_8859_1)) {
            ini.load(reader);
        }
        // Each bundle's path, time and size go into the stamp, so a rebuilt bundle rebuilds
        // the configuration.
        StringBuilder osgiBundles = new StringBuilder(ini.getProperty("osgi.bundles"));
        StringBuilder stamp = new StringBuilder(template.toAbsolutePath()
                + "\n" + Files.getLastModifiedTime(template) + "\n");
        for (Path bundle : bundles) {
            // Start level 4 matches the osgi.bundles.defaultStartLevel passed to jdtls.
            osgiBundles.append(",reference:file:").append(bundle.toAbsolutePath()).append("@4");
            stamp.append(bundle.toAbsolutePath()).append('\n')
                    .append(Files.getLastModifiedTime(bundle)).append('\n')
                    .append(Files.size(bundle)).append('\n');
        }
        ini.setProperty("osgi.bundles", osgiBundles.toString());
        ini.setProperty("osgi.checkConfiguration", "true");
        // Rebuild unless the stamp matches.
        Path stampFile = dir.resolve("snout.stamp");
        // The stamp includes the template's path and time, so a new JDT.LS install also rebuilds
        // the configuration.
        if (Files.isRegularFile(stampFile) && Files.readString(stampFile).equals(stamp.toString())) return dir;
        // The old directory is removed completely, so Equinox state cached from the previous
        // bundle set is not reused.
        deleteTree(dir);
        Files.createDirectories(dir);
        try (Writer writer = Files.newBufferedWriter(dir.resolve("config.ini"), StandardCharsets.ISO_8859_1)) {
            ini.store(writer, "Generated by snout-engine from " + template);
        }
        Files.writeString(stampFile, stamp.toString());
        return dir;
    }

    /** An empty fragment of the batch compiler bundle in {@code dir}, built on first use. */
    static Path compilerResourcesFragment(Path dir) throws IOException {
        Path jar = dir.resolve(COMPILER_RESOURCES_FRAGMENT + "_" + COMPILER_RESOURCES_VERSION + ".jar");
        // The fragment's content never varies, so an existing jar is reused as it is.
        if (Files.isRegularFile(jar)) return jar;
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", COMPILER_RESOURCES_FRAGMENT);
        main.putValue("Bundle-Version", COMPILER_RESOURCES_VERSION);
        main.putValue("Fragment-Host", "org.eclipse.jdt.core.compiler.batch");
        // Lets the host load classes of these packages whatever the wiring order.
        main.putValue("DynamicImport-Package", "org.eclipse.core.resources,org.eclipse.core.runtime");
        Files.createDirectories(dir);
        // Built under a .part name and moved into place, so a crash never leaves a truncated jar
        // under the final name that the check above would accept.
        Path part = dir.resolve(jar.getFileName() + ".part");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(part), manifest)) {
            out.flush();
        }
        Files.move(part, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return jar;
    }

    /** The {@code config_<platform>} directory in this JDT LS distribution for the running OS. */
    private static String platformConfigDir() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        if (os.contains("mac")) return arm ? "config_mac_arm" : "config_mac";
        if (os.contains("win")) return "config_win"; // the same configuration on ARM
        return arm ? "config_linux_arm" : "config_linux";
    }

    private static Path launcherJar(Path jdtls) throws IOException {
        try (Stream<Path> files = Files.list(jdtls.resolve("plugins"))) {
            // If several launcher jars are present, whichever Files.list yields first is used.
            return files.filter(f -> f.getFileName().toString()
                            .matches("org\\.eclipse\\.equinox\\.launcher_.*\\.jar"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("no Equinox launcher in " + jdtls.resolve("plugins")));
        }
    }

    /** The {@code <name>} directory in the install, two levels above this jar; fails when it is missing. */
    static File installed(String name) {
        try {
            File jar = new File(Lsp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Two levels up from this jar is the install root, for example install/lib/engine.jar
            // resolves to install/name.
            File dir = new File(jar.getParentFile().getParentFile(), name);
            if (!dir.exists()) {
                throw new IllegalStateException("not found: " + dir + " (run from an installed snout-engine,"
                        + " or pass the location)");
            }
            return dir;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File installedBundle() {
        File directory = installed("jdtls-plugins");
        File[] jars = directory.listFiles((d, n) -> n.startsWith("com.talmefen.engine.jdtls_")
                && n.endsWith(".jar"));
        // Zero or several importer jars is an error, because picking one would be arbitrary.
        if (jars == null || jars.length != 1) {
            throw new IllegalStateException("expected one importer bundle in " + directory);
        }
        return jars[0];
    }

    /** The installed Spring bundle, or null. */
    private static File installedSpringBundle() {
        File[] jars = installed("jdtls-plugins").listFiles(
                (d, n) -> n.startsWith("com.talmefen.engine.spring_") && n.endsWith(".jar"));
        // For these optional bundles, the first jar listed is used when several are present.
        return jars == null || jars.length == 0 ? null : jars[0];
    }

    /** The installed debug bundle, or null. */
    private static File installedDebugBundle() {
        File[] jars = installed("jdtls-plugins").listFiles(
                (d, n) -> n.startsWith("com.microsoft.java.debug.plugin-") && n.endsWith(".jar"));
        return jars == null || jars.length == 0 ? null : jars[0];
    }

    private static File javaExecutable(File javaHome) {
        File home = javaHome != null ? javaHome : new File(System.getProperty("java.home"));
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return new File(home, "bin/" + (windows ? "java.exe" : "java"));
    }

    /** Fails fast with a clear message unless {@code javaBinary} exists and JDT.LS's floor is met. */
    private static void checkJava(File javaBinary, File javaHome) throws IOException {
        if (!javaBinary.canExecute()) {
            throw new IOException("no java at " + javaBinary);
        }
        // The version floor can only be checked for this JVM. A given jdtls Java home is not
        // checked here.
        if (javaHome == null && Runtime.version().feature() < 21) {
            throw new IOException("jdtls needs Java 21 or newer; this is Java "
                    + Runtime.version().feature() + ". Run snout-engine on Java 21 or pass --jdtls-java-home.");
        }
    }

    /**
     * Writes {@code text} + newline to {@code file} only when the bytes change, and atomically when they do — a
     * same-volume temp file renamed over the target, so observers never see a torn or truncated file.
     */
    static void writeAtomically(Path file, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        // Sizes are compared first, so a mismatch skips reading the file.
        if (Files.isRegularFile(file) && Files.size(file) == bytes.length
                && Arrays.equals(Files.readAllBytes(file), bytes)) {
            return; // identical content — leave the file (and its watchers) untouched
        }
        // The temp file is created in the target's directory, so the move stays on one volume and
        // can be atomic.
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        Files.write(temp, bytes);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

}
