package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 * 프로젝트 전체를 임포트하는 단계입니다. 루트 안의 모든 빌드(Gradle과 Maven)를 찾아 각각을
 * 임포트하고, 결과를 하나의 모델로 모읍니다.
 *
 * <p>하나가 끝내 실패해도 중단되지 않고, 그 빌드만 {@code status: failed}로 남습니다. 실패하면
 * 오류와 함께 {@code reason} 한 줄을 싣고, JDK가 맞지 않아 보이면 {@code needsJdk}도 싣습니다.</p>
 */
public final class ProjectSync {

    /** 모델 계약의 버전. */
    public static final int MODEL_VERSION = 2;

    /** 늦은 빌드를 기다릴 때 쓰는 조용한 시간(밀리초). */
    static final long LATE_QUIET_MILLIS = 2000;

    /** 프로젝트 임포트 설정. */
    public static final class Options {
        /** 빌드마다 복사해 쓰는 기본 설정입니다. */
        public final Sync.Options sync = new Sync.Options();
        /** 찾아볼 JDK 홈 목록. */
        public final List<File> jdks = new ArrayList<>();
        /** 캐시 디렉터리. */
        public Path cacheDir;
        /** 동시에 돌릴 대기열 수입니다. */
        public int parallel = defaultParallelism();
        /** 빌드마다 결과와 시간을 남길 출력. null이면 남기지 않습니다. */
        public PrintStream log;
        /** Maven 프로필 목록. */
        public final List<String> mavenProfiles = new ArrayList<>();
    }

    /**
     * 빌드 하나의 임포트 계획: 경로, Gradle(또는 Maven) 버전, 쓸 JDK, 그리고 맞는 JDK가 없을 때
     * 필요한 Java 버전.
     */
    public record Plan(String id, File rootDir, String gradleVersion, JavaHomes.Jdk jdk,
            Sync.Options options, Integer needsJdk, boolean maven, MavenSync.Options mavenOptions) {

        /** Gradle 빌드의 계획. */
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

    /** 빌드를 계획하고 {@link #sync}로 모두 임포트합니다. */
    public static JsonObject run(Options options) throws IOException {
        return sync(options, plan(options));
    }

    /** 빌드를 모두 임포트해 하나의 모델로 모읍니다. 같은 Gradle 버전과 Java 홈을 쓰는 빌드는 한 대기열에서 차례로 돕니다. */
    public static JsonObject sync(Options options, List<Plan> plans) throws IOException {
        long start = System.nanoTime();
        // The canonical path fixes rootDir and name even when projectDir is relative or ends in
        // "." or "..".
        File folder = options.sync.projectDir.getCanonicalFile();
        List<JsonObject> results = lanes(plans, options.parallel,
                plan -> syncOne(plan, options.log));

        JsonObject model = new JsonObject();
        model.addProperty("modelVersion", MODEL_VERSION);
        model.addProperty("pluginModelVersion", 1);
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

    /** {@link #syncEarly}의 결과. {@code late}는 아직 끝나지 않은 빌드입니다. */
    public record Early(
            JsonObject model, Map<Plan, CompletableFuture<JsonObject>> late) {
    }

    /**
     * 빌드를 임포트하다가, 남은 빌드가 전체의 3분의 1 이하이고 {@code quietMillis} 동안 새로 끝난
     * 빌드가 없으면 더 기다리지 않고 모델을 냅니다. 남은 빌드는 자리표시 항목으로 두고
     * {@code late}로 돌려줍니다.
     */
    public static Early syncEarly(Options options, List<Plan> plans, long quietMillis) throws IOException {
        long start = System.nanoTime();
        File folder = options.sync.projectDir.getCanonicalFile();
        Map<Plan, CompletableFuture<JsonObject>> futures = new LinkedHashMap<>();
        plans.forEach(p -> futures.put(p, new CompletableFuture<>()));

        // 빌드가 끝날 때마다 기다리는 쪽을 깨운다.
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

        // 모두 끝나거나 goOn이 참이 될 때까지 기다린다.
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
                // 대기열 전체가 실패했다
                throw new IOException((Throwable) f.handle((v, x) -> x).join());
            } else {
                builds.add(placeholder(e.getKey()));
                late.put(e.getKey(), f);
            }
        }
        JsonObject model = new JsonObject();
        model.addProperty("modelVersion", MODEL_VERSION);
        model.addProperty("pluginModelVersion", 1);
        model.addProperty("rootDir", folder.getAbsolutePath());
        model.addProperty("name", folder.getName());
        model.add("gradleBuilds", builds);
        ProjectModel.assemble(model);
        model.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000);
        return new Early(model, late);
    }

    /**
     * 남은 빌드가 있되 전부는 아니고, 전체의 3분의 1 이하이며, {@code quietMillis} 이상 조용했으면
     * 기다리기를 끝냅니다.
     */
    static boolean goOn(long pending, long total, long quiet, long quietMillis) {
        // All four conditions must hold. Some builds are still pending but not all of them, at
        // most a third remain, and no build has finished for quietMillis. With 9 builds, 3 pending
        // passes (3*3 <= 9) but 4 pending does not. With nothing finished yet, it never stops
        // early.
        return pending > 0 && pending < total && pending * 3 <= total && quiet >= quietMillis;
    }

    /** 아직 끝나지 않은 빌드의 자리표시 항목. {@code late: true}와 {@code status: syncing}을 답니다. */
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

    /** 루트 안의 빌드마다 임포트 계획을 세웁니다. */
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
            o.javaHome = jdk != null ? jdk.home()     // 고른 JDK
                    : needs != null ? null            // 맞는 JDK가 없음
                    : options.sync.javaHome;          // 설정된 Java 홈을 그대로 둠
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

    /** Maven 빌드의 계획. 맞는 JDK가 없으면 필요한 LTS 버전을 {@code needsJdk}로 남깁니다. */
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

    /** 빌드 하나를 임포트합니다. 실패해도 던지지 않고 {@code status: failed} 항목으로 남깁니다. */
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
                // 플러그인이 더 새 Java를 요구하면, 맞는 JDK로 한 번 더 시도한다.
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

    /** 필요한 JDK가 설치되어 있지 않을 때. 필요한 Java 버전과 Gradle 버전을 함께 담습니다. */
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
     * 같은 Gradle 버전과 Java 홈을 쓰는 빌드를 한 대기열로 묶어 차례로 돌리고, 대기열끼리는
     * {@link #parallel(List, int, Function)}로 나란히 돌립니다. 결과는 {@code plans} 순서입니다.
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
            return (T) null;
        });
        List<T> out = new ArrayList<>();
        // Results are returned in the order of plans, not in the order the lanes finished.
        plans.forEach(plan -> out.add(results.get(plan)));
        return out;
    }

    /** 최대 {@code limit}개 스레드로 나란히 돌려 결과를 입력 순서로 냅니다. */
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

    /** 빌드마다 따로 쓰는 캐시 디렉터리 이름: 폴더 이름과 경로 해시. */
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

    /** Gradle의 Groovy가 맞지 않는 Java에서 돌 때 나는 오류. */
    private static final Pattern GROOVY_ON_NEW_JAVA = Pattern.compile("GroovyBugError"
            + "|Unsupported class file major version"
            + "|NoClassDefFoundError: Could not initialize class org\\.codehaus\\.groovy"
            + "|Could not initialize class org\\.codehaus\\.groovy"
            + "|BUG! exception in phase");

    /**
     * 오류가 Gradle과 JDK의 불일치로 보이면 쓸 Java 버전을, 아니면 null을 냅니다. 플러그인이 요구하는
     * 버전이 있으면 그 이상이면서 Gradle이 받아들이는 가장 낮은 LTS를 고릅니다.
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

    /** 플러그인이 요구하는 Java 버전. */
    private static final Pattern PLUGIN_NEEDS_JAVA = Pattern.compile("(?:requires|needs)"
            + " (?:at least )?(?:Java|JDK) ?(\\d+)(?: to run| or (?:newer|later|higher)|[,.:;]|\\s*$)",
            Pattern.MULTILINE);

    /**
     * 플러그인이 더 새 Java를 요구하면, 그 버전 이상이고 Gradle이 받아들이는 설치된 JDK 중 가장 낮은
     * 버전(같은 버전이면 더 새 릴리스)을 냅니다. 없거나 해당하지 않으면 null.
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

    /** 클래스 파일 버전. */
    private static final Pattern CLASS_VERSION =
            Pattern.compile("class file (?:major )?version (\\d+)");

    /** 찾지 못한 플러그인과 그 버전. */
    private static final Pattern PLUGIN_NOT_FOUND =
            Pattern.compile("Plugin \\[id: '([^']+)'(?:, version: '([^']+)')?[^]]*\\] was not found");

    /** 더 새 Gradle을 요구하는 문장. */
    private static final Pattern REQUIRES_GRADLE = Pattern.compile("[^\\n.]*requires Gradle [^\\n]*");

    /** 빌드 플러그인의 변형을 고르지 못한 경우. */
    private static final Pattern NO_VARIANT = Pattern.compile(
            "Cannot choose between the following variants of ([^\\s:]+:[^\\s:]+:[^\\s:]+?):?\\s");

    /** 오류가 난 스크립트와 줄. */
    private static final Pattern SCRIPT_LOCATION =
            Pattern.compile("(?:Build file|Settings file|Script) '([^']+)' line: (\\d+)");

    /** 오류에서 보여 줄 한 줄 사유를 뽑습니다. 200자를 넘으면 자릅니다. */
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
        // 그 밖에는 가장 깊은 원인의 한 줄을, 스크립트 위치가 있으면 앞에 붙여 쓴다.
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

    /** 임포트에 실패한 빌드가 하나라도 있으면 참. */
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
