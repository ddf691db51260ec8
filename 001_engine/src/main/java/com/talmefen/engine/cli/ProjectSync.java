package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmefen.engine.sync.ProjectModelBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports the whole project: finds every build (Gradle and Maven) under the root, imports each
 * one, and gathers the results into one model.
 *
 * <p>A build that fails for good stops nothing: only that build is left with {@code status: failed}.
 * A failed build carries its error with a one-line {@code reason}, and {@code needsJdk} too when the
 * JDK looks wrong.</p>
 */
public final class ProjectSync {

    /** The version of the model contract. */
    public static final int MODEL_VERSION = 2;

    /** The quiet time, in milliseconds, to wait for late builds. */
    static final long LATE_QUIET_MILLIS = 2000;

    /** The project import settings. */
    public static final class Options {
        /** The base settings, copied for each build. */
        public final Sync.Options sync = new Sync.Options();
        /** The JDK homes to look through. */
        public final List<File> jdks = new ArrayList<>();
        /** The cache directory. */
        public Path cacheDir;
        /** How many lanes run at the same time. */
        public int parallel = defaultParallelism();
        /** Where each build's result and time are logged; null logs nothing. */
        public PrintStream log;
        /** The Maven profiles. */
        public final List<String> mavenProfiles = new ArrayList<>();
    }

    /**
     * The import plan of one build: its path, Gradle (or Maven) version, the JDK to use, and the Java
     * version it needs when no fitting JDK is installed.
     */
    public record Plan(String id, File rootDir, String gradleVersion, JavaHomes.Jdk jdk,
            Sync.Options options, Integer needsJdk, boolean maven, MavenSync.Options mavenOptions) {

        /** The plan of a Gradle build. */
        public Plan(String id, File rootDir, String gradleVersion,
                JavaHomes.Jdk jdk, Sync.Options options, Integer needsJdk) {
            this(id, rootDir, gradleVersion, jdk, options, needsJdk, false, null);
        }
    }

    private ProjectSync() {
    }

    static int defaultParallelism() {
        // Half the processors, kept between 1 and 4. For example, 8 cores give 4, 2 cores give 1,
        // and 1 core gives 0, which is raised to 1.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    }

    /** Plans the builds and imports them all with {@link #sync}. */
    public static JsonObject run(Options options) throws IOException {
        return sync(options, plan(options));
    }

    /** Imports all the builds into one model. Builds with the same Gradle version and Java home run in turn in one lane. */
    public static JsonObject sync(Options options, List<Plan> plans) throws IOException {
        long start = System.nanoTime();
        // The canonical path fixes rootDir and name even when projectDir is relative or ends in
        // "." or "..".
        File folder = options.sync.projectDir.getCanonicalFile();
        List<JsonObject> results = lanes(plans, options.parallel,
                plan -> syncOne(plan, options.log));

        JsonObject model = new JsonObject();
        model.addProperty("modelVersion", MODEL_VERSION);
        model.addProperty("pluginModelVersion", ProjectModelBuilder.MODEL_VERSION);
        model.addProperty("rootDir", folder.getAbsolutePath());
        model.addProperty("name", folder.getName());
        JsonArray builds = new JsonArray();
        results.forEach(builds::add);
        model.add("gradleBuilds", builds);
        ProjectModel.assemble(model);
        // Measured after assemble, so the reported time includes building the combined model.
        model.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000);
        return model;
    }

    /** The result of {@link #syncEarly}. {@code late} holds the builds not finished yet. */
    public record Early(
            JsonObject model, Map<Plan, CompletableFuture<JsonObject>> late) {
    }

    /**
     * Imports the builds, but once at most a third of them are left and none has finished for
     * {@code quietMillis}, returns the model without waiting further. The builds left stand as
     * placeholder entries and are returned in {@code late}.
     */
    public static Early syncEarly(Options options, List<Plan> plans, long quietMillis) throws IOException {
        long start = System.nanoTime();
        File folder = options.sync.projectDir.getCanonicalFile();
        Map<Plan, CompletableFuture<JsonObject>> futures = new LinkedHashMap<>();
        plans.forEach(p -> futures.put(p, new CompletableFuture<>()));

        // Wakes the waiting side each time a build finishes.
        Object changed = new Object();
        // This is a one-element array so the lane thread's lambda can write it. It is read and
        // written only while holding the changed lock.
        long[] lastDone = {System.nanoTime()};
        Thread lanes = new Thread(() -> {
            try {
                lanes(plans, options.parallel, plan -> {
                    JsonObject entry = syncOne(plan, options.log);
                    // Completing the future and stamping the time under the same lock means the
                    // waiter never sees a finished build with a stale quiet clock.
                    synchronized (changed) {
                        futures.get(plan).complete(entry);
                        lastDone[0] = System.nanoTime();
                        changed.notifyAll();
                    }
                    return entry;
                });
            } catch (IOException | RuntimeException failure) {
                // Reached only if lanes() itself throws. completeExceptionally does not change
                // futures that already finished, so only unfinished builds become failed. The
                // waiter then throws for them instead of treating them as late.
                futures.values().forEach(f -> f.completeExceptionally(failure));
            } finally {
                synchronized (changed) {
                    // Wake the waiter even on failure, or it would sleep until its next timeout
                    // before seeing the failed futures.
                    changed.notifyAll();
                }
            }
        }, "snout-sync-lanes");
        // This is a daemon thread, so builds still running after the early model is returned never
        // keep the JVM from exiting.
        lanes.setDaemon(true);
        lanes.start();

        // Waits until all are done or goOn is true.
        synchronized (changed) {
            while (true) {
                long pending = futures.values().stream().filter(f -> !f.isDone()).count();
                if (pending == 0) break;
                long quiet = (System.nanoTime() - lastDone[0]) / 1_000_000;
                if (goOn(pending, plans.size(), quiet, quietMillis)) break;
                try {
                    // quietMillis - quiet can be zero or negative once the quiet time has passed,
                    // so wait at least 10 ms. The loop then checks the conditions again rather
                    // than spinning.
                    changed.wait(Math.max(10, quietMillis - quiet));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
        }

        JsonArray builds = new JsonArray();
        Map<Plan, CompletableFuture<JsonObject>> late = new LinkedHashMap<>();
        for (Map.Entry<Plan, CompletableFuture<JsonObject>> e : futures.entrySet()) {
            CompletableFuture<JsonObject> f = e.getValue();
            // Finished builds go into the model in plan order. Unfinished ones get a placeholder
            // at the same position and are handed back in late.
            if (f.isDone() && !f.isCompletedExceptionally()) {
                builds.add(f.join());
            } else if (f.isDone()) {
                // The whole lane failed
                throw new IOException(f.handle((v, x) -> x).join());
            } else {
                builds.add(placeholder(e.getKey()));
                late.put(e.getKey(), f);
            }
        }
        JsonObject model = new JsonObject();
        model.addProperty("modelVersion", MODEL_VERSION);
        model.addProperty("pluginModelVersion", ProjectModelBuilder.MODEL_VERSION);
        model.addProperty("rootDir", folder.getAbsolutePath());
        model.addProperty("name", folder.getName());
        model.add("gradleBuilds", builds);
        ProjectModel.assemble(model);
        model.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000);
        return new Early(model, late);
    }

    /**
     * Ends the wait when some builds are left but not all, at most a third of the total, and it has
     * been quiet for at least {@code quietMillis}.
     */
    static boolean goOn(long pending, long total, long quiet, long quietMillis) {
        // All four conditions must hold. Some builds are still pending but not all of them, at
        // most a third remain, and no build has finished for quietMillis. With 9 builds, 3 pending
        // passes (3*3 <= 9) but 4 pending does not. With nothing finished yet, it never stops
        // early.
        return pending > 0 && pending < total && pending * 3 <= total && quiet >= quietMillis;
    }

    /** The placeholder entry of a build not finished yet, with {@code late: true} and {@code status: syncing}. */
    static JsonObject placeholder(Plan plan) {
        JsonObject out = new JsonObject();
        out.addProperty("id", plan.id());
        out.addProperty("rootDir", plan.rootDir().getAbsolutePath());
        if (plan.maven()) {
            out.addProperty("tool", "maven");
            out.addProperty("mavenVersion",
                    plan.gradleVersion() == null ? null
                            : plan.gradleVersion().replaceFirst("^maven-", ""));
        } else {
            out.addProperty("gradleVersion", plan.gradleVersion());
        }
        out.addProperty("javaVersion", plan.jdk() == null ? null : plan.jdk().version());
        out.add("builds", new JsonArray());
        out.addProperty("status", "syncing");
        out.addProperty("late", true);
        out.addProperty("reason", "Still syncing");
        return out;
    }

    /** Makes an import plan for each build under the root. */
    public static List<Plan> plan(Options options) throws IOException {
        File folder = options.sync.projectDir.getCanonicalFile();
        List<JavaHomes.Jdk> installed = JavaHomes.discover(options.jdks, options.cacheDir);
        JavaHomes.Jdk preferred = options.sync.javaHome == null ? null
                : JavaHomes.read(options.sync.javaHome);
        List<Plan> plans = new ArrayList<>();
        for (File root : Discovery.builds(folder)) {
            String id = buildId(folder, root);
            if (Discovery.isMaven(root)) {
                plans.add(mavenPlan(id, root, options, preferred, installed));
                continue;
            }
            String version = options.sync.gradleVersion != null ? options.sync.gradleVersion
                    : JavaHomes.wrapperVersion(root);
            Integer level = JavaHomes.scriptLevel(root);
            JavaHomes.Jdk jdk = JavaHomes.choose(version, level, preferred, installed);
            Sync.Options o = copy(options.sync);
            o.projectDir = root;
            Integer needs = JavaHomes.needs(version, level, jdk);
            // A chosen JDK wins. If none fits, javaHome is cleared so a known-bad Java is not
            // used. If no needed version is known, the configured home is kept.
            o.javaHome = jdk != null ? jdk.home()     // the chosen JDK
                    : needs != null ? null            // no fitting JDK
                    : options.sync.javaHome;          // keep the configured Java home
            // Every Gradle plan gets the full installed list, so newerJdk can later pick a retry
            // JDK from it.
            o.jdks = List.copyOf(installed);
            if (options.sync.projectCacheDir != null) {
                // Each build gets its own subdirectory, so builds sharing projectCacheDir do not
                // share cache state.
                o.projectCacheDir = new File(options.sync.projectCacheDir, key(root));
            }
            plans.add(new Plan(id, root, version, jdk, o, needs));
        }
        return plans;
    }

    /** The plan of a Maven build. Without a fitting JDK, the LTS version it needs goes in {@code needsJdk}. */
    static Plan mavenPlan(String id, File root, Options options,
            JavaHomes.Jdk preferred, List<JavaHomes.Jdk> installed) {
        int level = MavenLevels.level(root);
        JavaHomes.Jdk jdk = MavenLevels.choose(level, preferred, installed);
        Sync.Options o = copy(options.sync);
        o.projectDir = root;
        o.javaHome = jdk == null ? null : jdk.home();
        MavenSync.Options m = new MavenSync.Options();
        m.rootDir = root;
        m.javaHome = o.javaHome;
        m.jdks = installed;
        m.offline = options.sync.offline;
        m.sources = options.sync.sources;
        m.profiles = List.copyOf(options.mavenProfiles);
        Integer needs = jdk == null ? MavenLevels.lts(level) : null;
        // The "maven-" prefix keeps Maven lanes apart from Gradle lanes with the same version
        // text. placeholder() strips it again.
        return new Plan(id, root, "maven-" + MavenHome.wrapperVersion(root), jdk, o, needs, true, m);
    }

    /** Imports one build. A failure throws nothing and leaves an entry with {@code status: failed}. */
    static JsonObject syncOne(Plan plan, PrintStream log) {
        long start = System.nanoTime();
        if (plan.maven()) {
            JsonObject entry;
            try {
                if (plan.needsJdk() != null) {
                    // Thrown so a missing JDK takes the same failed-entry path as any other
                    // failure.
                    throw new IOException("Needs JDK " + plan.needsJdk() + ", which isn't installed");
                }
                entry = MavenSync.run(plan.mavenOptions());
                entry.addProperty("status", "synced");
            } catch (Exception | LinkageError e) {
                entry = new JsonObject();
                entry.addProperty("tool", "maven");
                entry.addProperty("rootDir", plan.rootDir().getAbsolutePath());
                entry.addProperty("mavenVersion", MavenHome.wrapperVersion(plan.rootDir()));
                entry.addProperty("gradleJavaHome", plan.options().javaHome == null ? null
                        : plan.options().javaHome.getAbsolutePath());
                entry.add("builds", new JsonArray());
                String error = SnoutEngine.describe(e);
                entry.addProperty("status", "failed");
                entry.addProperty("error", error);
                entry.addProperty("reason", MavenLevels.reason(error));
                if (plan.needsJdk() != null) {
                    entry.addProperty("needsJdk", plan.needsJdk());
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", plan.id());
            out.addProperty("javaVersion", plan.jdk() == null ? null : plan.jdk().version());
            // Keys from entry are added after id and javaVersion, so an entry key with the same
            // name overwrites them.
            entry.entrySet().forEach(item -> out.add(item.getKey(), item.getValue()));
            out.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000);
            if (log != null) {
                String what = "synced".equals(out.get("status").getAsString())
                        ? "synced " + plan.id()
                        : "could not sync " + plan.id() + ": " + out.get("reason").getAsString();
                log.println("snout-engine: " + what + " (Maven, Java "
                        + (plan.jdk() == null ? "?" : plan.jdk().feature()) + ") in "
                        + out.get("syncMillis").getAsLong() + " ms");
            }
            return out;
        }
        JsonObject entry;
        try {
            if (plan.needsJdk() != null) {
                // With no JDK that Gradle accepts, the build is not started at all and fails with
                // the needed version.
                throw new MissingJdk(plan.needsJdk(), plan.gradleVersion());
            }
            try {
                entry = Sync.run(plan.options());
            } catch (RuntimeException | IOException first) {
                // When a plugin asks for a newer Java, tries once more on a JDK that fits.
                JavaHomes.Jdk newer = newerJdk(SnoutEngine.describe(first), plan);
                if (newer == null) {
                    throw first;
                }
                if (log != null) {
                    log.println("snout-engine: " + plan.id()
                            + " needs a newer Java; syncing it again on Java " + newer.feature());
                }
                Sync.Options o = copy(plan.options());
                o.javaHome = newer.home();
                // Only one retry is made. Replacing plan makes the failure entry and the log
                // report the newer JDK, and needsJdk is dropped because that JDK is installed.
                plan = new Plan(plan.id(), plan.rootDir(), plan.gradleVersion(), newer, o, null);
                entry = Sync.run(o);
            }
            // The combined model carries modelVersion at the top, so the per-build copy is
            // dropped.
            entry.remove("modelVersion");
            entry.addProperty("status", "synced");
        } catch (Exception | LinkageError e) {
            entry = new JsonObject();
            entry.addProperty("rootDir", plan.rootDir().getAbsolutePath());
            entry.addProperty("gradleVersion", plan.gradleVersion());
            entry.addProperty("gradleJavaHome", plan.options().javaHome == null ? null
                    : plan.options().javaHome.getAbsolutePath());
            entry.add("builds", new JsonArray());
            String error = SnoutEngine.describe(e);
            entry.addProperty("status", "failed");
            entry.addProperty("error", error);
            if (e instanceof MissingJdk missing) {
                // This replaces the generic error set just above with one naming the Java range
                // the Gradle version runs on.
                entry.addProperty("error", e.getMessage() + ": Gradle " + missing.gradleVersion
                        + " runs on Java " + JavaHomes.minJava(missing.gradleVersion) + " to "
                        + JavaHomes.maxJava(missing.gradleVersion)
                        + ", and no JDK in that range is installed.");
                entry.addProperty("reason", e.getMessage());
                entry.addProperty("needsJdk", missing.major);
            } else {
                entry.addProperty("reason", reason(error, plan.gradleVersion(), plan.jdk()));
                Integer major = jdkMismatch(error, plan.gradleVersion(), plan.jdk());
                if (major != null) {
                    entry.addProperty("needsJdk", major);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", plan.id());
        out.addProperty("javaVersion", plan.jdk() == null ? null : plan.jdk().version());
        entry.entrySet().forEach(item -> out.add(item.getKey(), item.getValue()));
        out.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000);
        if (log != null) {
            String what = "synced".equals(out.get("status").getAsString())
                    ? "synced " + plan.id()
                    : "could not sync " + plan.id() + ": " + out.get("reason").getAsString();
            log.println("snout-engine: " + what + " (Gradle "
                    + (plan.gradleVersion() == null ? "?" : plan.gradleVersion()) + ", Java "
                    + (plan.jdk() == null ? "?" : plan.jdk().feature()) + ") in "
                    + out.get("syncMillis").getAsLong() + " ms");
        }
        return out;
    }

    /** The JDK needed is not installed. Holds the Java version needed and the Gradle version. */
    static final class MissingJdk extends Exception {
        private static final long serialVersionUID = 1L;
        final int major;
        final String gradleVersion;

        MissingJdk(int major, String gradleVersion) {
            super("Needs JDK " + major + ", which isn't installed");
            this.major = major;
            this.gradleVersion = gradleVersion;
        }
    }

    /**
     * Groups the builds with the same Gradle version and Java home into one lane that runs them in
     * turn, and runs the lanes side by side with {@link #parallel(List, int, Function)}. The results
     * are in {@code plans} order.
     */
    public static <T> List<T> lanes(List<Plan> plans, int limit, Function<Plan, T> task)
            throws IOException {
        Map<String, List<Plan>> lanes = new LinkedHashMap<>();
        for (Plan plan : plans) {
            // Builds sharing a Gradle version and Java home go in one lane. A null version or home
            // simply becomes the text "null" in the key, so such builds still group together.
            String key = plan.gradleVersion() + "|" + plan.options().javaHome;
            lanes.computeIfAbsent(key, k -> new ArrayList<>()).add(plan);
        }
        // Lanes write results from different pool threads, so this map must be concurrent.
        Map<Plan, T> results = new ConcurrentHashMap<>();
        List<Plan> leaders = new ArrayList<>();
        Map<Plan, List<Plan>> laneOf = new HashMap<>();
        for (List<Plan> lane : lanes.values()) {
            // The first plan of each lane stands for the whole lane. parallel() runs one task per
            // lane, and the lane's plans run one after another on that thread.
            leaders.add(lane.get(0));
            laneOf.put(lane.get(0), lane);
        }
        parallel(leaders, limit, leader -> {
            for (Plan plan : laneOf.get(leader)) {
                results.put(plan, task.apply(plan));
            }
            // The per-lane return value is discarded; real results are collected in results.
            return null;
        });
        List<T> out = new ArrayList<>();
        // Results are returned in the order of plans, not in the order the lanes finished.
        plans.forEach(plan -> out.add(results.get(plan)));
        return out;
    }

    /** Runs the tasks side by side on at most {@code limit} threads, with the results in input order. */
    public static <T> List<T> parallel(
            List<Plan> plans, int limit, Function<Plan, T> task) throws IOException {
        List<T> out = new ArrayList<>();
        if (plans.isEmpty()) {
            return out;
        }
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(limit, plans.size())), r -> {
                    Thread t = new Thread(r, "snout-sync");
                    t.setDaemon(true);
                    return t;
                });
        try {
            List<Future<T>> futures = new ArrayList<>();
            for (Plan plan : plans) {
                futures.add(pool.submit(() -> task.apply(plan)));
            }
            for (Future<T> f : futures) {
                // Futures are read in submission order, so the first failure in that order is the
                // one reported. The finally block then interrupts the tasks still running.
                out.add(f.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        } catch (ExecutionException e) {
            // The task's own exception becomes the cause, so describe() reports it rather than the
            // ExecutionException wrapper.
            throw new IOException(e.getCause());
        } finally {
            pool.shutdownNow();
        }
        return out;
    }

    static String buildId(File folder, File root) {
        Path f = folder.toPath();
        Path r = root.toPath();
        // A nested build's id is its path relative to the root, always with '/'. The root itself
        // or an outside build uses its folder name. A filesystem root has no file name, so its
        // full path is used.
        if (r.startsWith(f) && !r.equals(f)) {
            return f.relativize(r).toString().replace(File.separatorChar, '/');
        }
        return r.getFileName() == null ? r.toString() : r.getFileName().toString();
    }

    /** The name of each build's own cache directory: the folder name and a hash of the path. */
    static String key(File root) {
        // The name part is made filesystem-safe, and the path hash keeps folders with the same
        // name in different places apart.
        String hash = Sync.sha256(root.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        return root.getName().replaceAll("[^A-Za-z0-9._-]", "_") + "-" + hash;
    }

    private static Sync.Options copy(Sync.Options from) {
        Sync.Options o = new Sync.Options();
        o.projectDir = from.projectDir;
        o.javaHome = from.javaHome;
        o.gradleUserHome = from.gradleUserHome;
        o.projectCacheDir = from.projectCacheDir;
        o.gradleVersion = from.gradleVersion;
        o.sources = from.sources;
        o.offline = from.offline;
        o.gradleOutput = from.gradleOutput;
        o.buildRoot = from.buildRoot;
        o.bridgeRoot = from.bridgeRoot;
        o.daemonRegistry = from.daemonRegistry;
        o.jdks = from.jdks;
        return o;
    }

    /** The errors of Gradle's Groovy running on a Java it doesn't fit. */
    private static final Pattern GROOVY_ON_NEW_JAVA = Pattern.compile("GroovyBugError"
            + "|Unsupported class file major version"
            + "|NoClassDefFoundError: Could not initialize class org\\.codehaus\\.groovy"
            + "|Could not initialize class org\\.codehaus\\.groovy"
            + "|BUG! exception in phase");

    /**
     * The Java version to use when the error looks like a mismatch of Gradle and JDK, else null. When a
     * plugin asks for a version, picks the lowest LTS at or above it that Gradle accepts.
     */
    static Integer jdkMismatch(String error, String gradleVersion, JavaHomes.Jdk jdk) {
        if (error == null || jdk == null || JavaHomes.gradleVersion(gradleVersion) == null) {
            return null;
        }
        Matcher needs = PLUGIN_NEEDS_JAVA.matcher(error);
        if (needs.find()) {
            int wanted = Integer.parseInt(needs.group(1));
            int lts = JavaHomes.lts(gradleVersion, JavaHomes.maxJava(gradleVersion));
            // This walks the LTS releases in order and keeps the first one that is at least the
            // wanted version and no higher than Gradle's maximum. For example, wanted 17 with max
            // 21 gives 17. If none fits, lts keeps the default from maxJava.
            for (int candidate : new int[] {8, 11, 17, 21, 25}) {
                if (candidate >= wanted && candidate <= JavaHomes.maxJava(gradleVersion)) {
                    lts = candidate;
                    break;
                }
            }
            // A version is returned only if that LTS really meets the requirement and the current
            // JDK is below it. Otherwise the general mismatch checks decide.
            if (lts >= wanted && jdk.feature() < wanted) {
                return lts;
            }
        }
        boolean mismatch = GROOVY_ON_NEW_JAVA.matcher(error).find() || error.contains("Unsupported Java")
                || jdk.feature() > JavaHomes.maxJava(gradleVersion)
                || jdk.feature() < JavaHomes.minJava(gradleVersion);
        return mismatch ? Integer.valueOf(JavaHomes.lts(gradleVersion, JavaHomes.wantedJava(gradleVersion, null)))
                : null;
    }

    /** The Java version a plugin asks for. */
    private static final Pattern PLUGIN_NEEDS_JAVA = Pattern.compile("(?:requires|needs)"
            + " (?:at least )?(?:Java|JDK) ?(\\d+)(?: to run| or (?:newer|later|higher)|[,.:;]|\\s*$)",
            Pattern.MULTILINE);

    /**
     * When a plugin asks for a newer Java, the installed JDK of the lowest version at or above it that
     * Gradle accepts (the newer release among equal versions). Null when there is none or it doesn't apply.
     */
    static JavaHomes.Jdk newerJdk(String error, Plan plan) {
        if (error == null || plan.jdk() == null || plan.options().jdks == null) {
            return null;
        }
        Matcher m = PLUGIN_NEEDS_JAVA.matcher(error);
        if (!m.find()) {
            return null;
        }
        int wanted = Integer.parseInt(m.group(1));
        // The current JDK already meets the requirement, so a retry would fail the same way.
        if (plan.jdk().feature() >= wanted) {
            return null;
        }
        int max = JavaHomes.maxJava(plan.gradleVersion());
        JavaHomes.Jdk best = null;
        for (JavaHomes.Jdk jdk : plan.options().jdks) {
            // This picks the lowest feature release in range. Between equal features, the higher
            // version wins.
            if (jdk.feature() >= wanted && jdk.feature() <= max && (best == null
                    || jdk.feature() < best.feature()
                    || jdk.feature() == best.feature() && JavaHomes.compareVersions(jdk.version(), best.version()) > 0)) {
                best = jdk;
            }
        }
        return best;
    }

    /** The class file version. */
    private static final Pattern CLASS_VERSION =
            Pattern.compile("class file (?:major )?version (\\d+)");

    /** A plugin that was not found, and its version. */
    private static final Pattern PLUGIN_NOT_FOUND =
            Pattern.compile("Plugin \\[id: '([^']+)'(?:, version: '([^']+)')?[^]]*\\] was not found");

    /** A sentence asking for a newer Gradle. */
    private static final Pattern REQUIRES_GRADLE = Pattern.compile("[^\\n.]*requires Gradle [^\\n]*");

    /** No variant of a build plugin could be chosen. */
    private static final Pattern NO_VARIANT = Pattern.compile(
            "Cannot choose between the following variants of ([^\\s:]+:[^\\s:]+:[^\\s:]+?):?\\s");

    /** The script and line of the error. */
    private static final Pattern SCRIPT_LOCATION =
            Pattern.compile("(?:Build file|Settings file|Script) '([^']+)' line: (\\d+)");

    /** Picks the one-line reason to show from an error, cut past 200 characters. */
    static String reason(String error, String gradleVersion, JavaHomes.Jdk jdk) {
        // With no version this is "Gradle " and is trimmed to "Gradle" wherever it is used.
        String gradle = "Gradle " + (gradleVersion == null ? "" : gradleVersion);
        // The checks run in a fixed order, and the first match gives the reason. A "requires
        // Gradle" sentence beats every Java-related cause.
        Matcher m = REQUIRES_GRADLE.matcher(error);
        if (m.find()) {
            return m.group().trim().replaceAll("\\s+", " ");
        }
        m = CLASS_VERSION.matcher(error);
        if (m.find()) {
            // A class file major version minus 44 is the Java feature release it targets, e.g. 61
            // - 44 = 17 and 65 - 44 = 21.
            int needed = Integer.parseInt(m.group(1)) - 44;
            return "a class in the build needs Java " + needed + ", but " + gradle.trim()
                    + (jdk == null ? "" : " runs on Java " + jdk.feature()) + " here";
        }
        m = PLUGIN_NOT_FOUND.matcher(error);
        if (m.find()) {
            return "plugin " + m.group(1)
                    + (m.group(2) == null ? "" : " " + m.group(2)) + " was not found";
        }
        if (error.contains("Could not install Gradle distribution")
                || error.contains("Could not download Gradle")) {
            return gradle.trim() + " could not be downloaded";
        }
        if (error.contains("Unsupported Java") || error.contains("Could not determine java version")
                || (GROOVY_ON_NEW_JAVA.matcher(error).find() && !error.contains("class file"))) {
            return gradle.trim() + " does not run on "
                    + (jdk == null ? "this Java" : "Java " + jdk.feature());
        }
        m = NO_VARIANT.matcher(error);
        // Only a variant failure on the build script classpath is reported as a plugin that does
        // not fit.
        if (m.find() && error.contains("configuration ':classpath'")) {
            return "no variant of the build plugin " + m.group(1) + " fits " + gradle.trim()
                    + (jdk == null ? "" : " on Java " + jdk.feature())
                    + "; it needs a newer Gradle or Java";
        }
        // Otherwise a line of the deepest cause, after the script location when there is one.
        String[] causes = error.split("\n\\s*caused by: ");
        String[] lines = causes[causes.length - 1].split("\n");
        String last = GradleSaid.saying(lines, 0, lines[0].trim());
        // Errors relayed from Gradle carry their own cause chain, so that chain's deepest line is
        // used instead.
        if (causes[0].startsWith("Gradle: ")) {
            last = GradleSaid.deepest(causes[0].substring("Gradle: ".length()));
        }
        m = SCRIPT_LOCATION.matcher(error);
        String where = m.find() ? new File(m.group(1)).getName() + ":" + m.group(2) + ": " : "";
        String reason = where + last;
        // 197 characters plus "..." keeps the reason at exactly 200 characters.
        return reason.length() > 200 ? reason.substring(0, 197) + "..." : reason;
    }

    /** True when any build failed to import. */
    static boolean anyFailed(JsonObject model) {
        // Every entry, including placeholders with status "syncing", carries a status, so only
        // "failed" counts.
        for (JsonElement b : model.getAsJsonArray("gradleBuilds")) {
            if ("failed".equals(b.getAsJsonObject().get("status").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
