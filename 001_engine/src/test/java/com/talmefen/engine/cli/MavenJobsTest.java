/*
 * Integration tests drive an Engine over synced Maven builds, sending requests through
 * Session.call and reading back everything the engine sends from one shared list. start packages
 * the JUnit listener jar from this module's classes, points the snout.junitListener system
 * property at it and syncs the two-module build once; stop shuts that engine down and clears the
 * property. Most tests share that static Session, so the messages of one run are picked out of the
 * shared list by its runId. The wrapper and generator tests each build their own Session on a
 * fresh root and shut it down in finally.
 */
package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Maven jobs, sent to the engine as Lsp joins it, on a two-module build run with the Maven on the PATH. */
class MavenJobsTest {

    /**
     * Shared by every test in the class: it holds the listener jar and the build under "build",
     * and Session puts that build's cache beside it as "build-cache".
     */
    @TempDir
    static Path dir;

    /**
     * Made once in start over dir/build and used by every test except the two that sync a root of
     * their own.
     */
    static Session build;

    /** lib: a generator and JUnit 5 tests, one failing; app: the Spring Boot plugin's run goal. */
    static void mavenBuild(Path root) throws IOException {
        // Each POM starts with head; parent makes lib and app children of t:root:1, so they
        // inherit the plugin versions pinned in pluginManagement and compiler release 17.
        String head = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>";
        String parent = "<parent><groupId>t</groupId><artifactId>root</artifactId><version>1</version></parent>";
        // The root aggregates lib and app and declares an empty profile "extra", which the runTask
        // test passes as -P extra and the goals test expects in the listed profiles.
        SnoutEngineTest.write(root.resolve("pom.xml"), head + "<groupId>t</groupId><artifactId>root</artifactId>"
                + "<version>1</version><packaging>pom</packaging><properties><maven.compiler.release>17"
                + "</maven.compiler.release><project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>"
                + "</properties><modules><module>lib</module><module>app</module></modules><build><pluginManagement>"
                + "<plugins>" + plugin("maven-compiler-plugin", "3.13.0") + plugin("maven-surefire-plugin", "3.5.2")
                + plugin("maven-resources-plugin", "3.3.1") + plugin("maven-antrun-plugin", "3.1.0")
                + "</plugins></pluginManagement></build><profiles><profile><id>extra</id></profile></profiles></project>");
        // lib has a test-scoped JUnit Jupiter dependency and an antrun execution bound to
        // generate-sources that echoes Gen.java into target/generated-sources/gen; the generator
        // test waits for that folder to show up in the model.
        SnoutEngineTest.write(root.resolve("lib/pom.xml"), head + parent + "<artifactId>lib</artifactId><dependencies>"
                + "<dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId>"
                + "<version>5.14.3</version><scope>test</scope></dependency></dependencies><build><plugins><plugin>"
                + "<artifactId>maven-antrun-plugin</artifactId><executions><execution><phase>generate-sources</phase>"
                + "<goals><goal>run</goal></goals><configuration><target><echo file=\"${project.build.directory}"
                + "/generated-sources/gen/gen/Gen.java\">package gen; public class Gen {}</echo></target>"
                + "</configuration></execution></executions></plugin></plugins></build></project>");
        // app's Spring Boot plugin, with mainClass app.App, supplies the spring-boot prefix with
        // its run goal and the maven run configuration.
        SnoutEngineTest.write(root.resolve("app/pom.xml"), head + parent + "<artifactId>app</artifactId><build><plugins>"
                + "<plugin><groupId>org.springframework.boot</groupId><artifactId>spring-boot-maven-plugin</artifactId>"
                + "<version>3.5.16</version><configuration><mainClass>app.App</mainClass></configuration></plugin>"
                + "</plugins></build></project>");
        // Lib.two returns 2, so LibTest.passes passes and LibTest.fails fails; with
        // OtherTest.passes, a full run of lib counts 2 passed, 1 failed and 0 skipped.
        SnoutEngineTest.write(root.resolve("lib/src/main/java/lib/Lib.java"),
                "package lib; public class Lib { public static int two() { return 2; } }");
        String test = "package lib; import org.junit.jupiter.api.Test; import static org.junit.jupiter.api.Assertions.*;";
        SnoutEngineTest.write(root.resolve("lib/src/test/java/lib/LibTest.java"), test + " class LibTest {"
                + " @Test void passes() { assertEquals(2, Lib.two()); } @Test void fails() { assertEquals(3, Lib.two()); } }");
        SnoutEngineTest.write(root.resolve("lib/src/test/java/lib/OtherTest.java"), test + " class OtherTest {"
                + " @Test void passes() { assertTrue(true); } }");
        // App prints one line and sleeps two minutes only when it gets an argument, which keeps
        // the cancel test's run alive until it is cancelled.
        SnoutEngineTest.write(root.resolve("app/src/main/java/app/App.java"), "package app; public class App {"
                + " public static void main(String[] a) throws Exception {"
                + " System.out.println(\"app says hi\"); if (a.length > 0) Thread.sleep(120_000); } }");
        // The Spring Boot scan reads the annotation by its name; an array value has braces.
        SnoutEngineTest.write(root.resolve("app/src/main/java/app/Boot.java"), "package app;"
                + " @SpringBootApplication(exclude = {Object.class}) class Boot {}"
                + " @interface SpringBootApplication { Class<?>[] exclude(); }");
    }

    /**
     * No groupId is written, so Maven reads each of these as org.apache.maven.plugins.
     */
    private static String plugin(String artifactId, String version) {
        return "<plugin><artifactId>" + artifactId + "</artifactId><version>" + version + "</version></plugin>";
    }

    @BeforeAll
    static void start() throws Exception {
        // The listener jar as the install ships it, from this module's classes.
        Path classes = Path.of(MavenRuns.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = dir.resolve("snout-junit-listener.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            // Only the listener's package and the service registrations are copied, so the jar
            // holds nothing else from this module.
            for (Path f : files.filter(f -> f.startsWith(classes.resolve("com/talmefen/engine/junit"))
                    || f.startsWith(classes.resolve("META-INF/services"))).filter(Files::isRegularFile).toList()) {
                // Entry names are made relative to the classes folder and use '/' even on Windows,
                // as jar entries require.
                out.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        // withoutTheListenerTheSurefireReportsGiveTheEvents points this property at an absent file
        // for its own run and then sets it back to this jar.
        System.setProperty("snout.junitListener", jar.toString());
        mavenBuild(dir.resolve("build"));
        build = new Session(dir.resolve("build"));
    }

    @AfterAll
    static void stop() {
        // Clearing the property keeps the jar path from reaching other test classes that run in
        // the same JVM.
        build.engine.shutdown();
        System.clearProperty("snout.junitListener");
    }

    @Test
    void mavenGoalsListsPhasesPluginsAndProfiles() throws Exception {
        // The first build is the root of dir/build, which has no wrapper: mavenVersion is JSON
        // null and wrapper is false, unlike the wrapped build where they are "3.8.7" and true.
        JsonObject goals = build.call("snout/mavenGoals", new JsonObject()).getAsJsonArray("builds").get(0).getAsJsonObject();
        assertTrue(goals.get("mavenVersion").isJsonNull(), goals.toString());
        assertEquals(false, goals.get("wrapper").getAsBoolean());
        assertEquals("extra", goals.getAsJsonArray("profiles").get(0).getAsJsonObject().get("id").getAsString());
        JsonObject lib = build.module(goals, ":lib");
        // The quotes make the check match only a whole "test" element, so a lifecycle holding just
        // "test-compile" would not pass.
        assertTrue(lib.getAsJsonArray("lifecycle").toString().contains("\"test\""), lib.toString());
        assertTrue(plugin(lib, "compiler").contains("\"name\":\"testCompile\""), lib.toString());
        assertTrue(plugin(lib, "antrun").contains("\"name\":\"run\""), lib.toString());
        assertTrue(plugin(build.module(goals, ":app"), "spring-boot").contains("\"name\":\"run\""), goals.toString());
    }

    /**
     * When no plugin has the prefix, the returned text holds no goal name, so the caller's
     * contains check fails with the module JSON as its message instead of throwing here.
     */
    private static String plugin(JsonObject module, String prefix) {
        for (JsonElement p : module.getAsJsonArray("plugins"))
            if (prefix.equals(p.getAsJsonObject().get("prefix").getAsString())) return p.toString();
        return "none with prefix " + prefix;
    }

    @Test
    void runTaskStreamsProgressProblemsAndTheOutcome() throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("task", "test-compile");
        params.addProperty("project", ":lib");
        params.add("profiles", JsonParser.parseString("[\"extra\"]"));
        params.addProperty("skipTests", true);
        List<JsonObject> run = build.run("snout/runTask", params);
        // The first taskOutput line echoes the command, so each option can be checked: profiles
        // give -P extra, project gives -pl :lib, and skipTests gives -DskipTests before the goal.
        String command = output(run).get(0);
        assertTrue(command.startsWith("> mvn -B -ntp -f ") && command.contains(" -P extra -pl :lib -DskipTests test-compile"), command);
        // One progress event per mojo: the task name is "lib:", a word-and-hyphen part, then
        // ":compile (default-compile)", and it must be finished with outcome success.
        assertTrue(run.stream().anyMatch(m -> m.toString().matches(".*\"task\":\"lib:[\\w-]+:compile \\(default-compile\\)\","
                + "\"event\":\"finished\",\"outcome\":\"success\".*")), run.toString());
        assertEquals("success", finished(run).get("outcome").getAsString());

        // Assigning a String to an int makes lib fail to compile; the file is deleted in finally
        // so the shared build compiles again for the later tests.
        Path broken = dir.resolve("build/lib/src/main/java/lib/Broken.java");
        SnoutEngineTest.write(broken, "package lib; class Broken { int x = \"text\"; }");
        try {
            // offline is added to the same params, so this second run keeps the profile and
            // skipTests and only adds -o.
            params.addProperty("offline", true);
            run = build.run("snout/runTask", params);
        } finally {
            Files.delete(broken);
        }
        assertTrue(output(run).get(0).contains(" -o "), output(run).get(0));
        JsonArray problems = run.stream().filter(m -> m.get("method").getAsString().equals("snout/buildProblems"))
                .findFirst().orElseThrow().getAsJsonObject("params").getAsJsonArray("problems");
        assertTrue(problems.toString().contains("Broken.java\",\"line\":1"), problems.toString());
        assertEquals("failed", finished(run).get("outcome").getAsString());
    }

    @Test
    void cancelTaskEndsTheBuildAndTheAppItStarted() throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("task", "spring-boot:run");
        params.addProperty("project", ":app");
        params.add("args", JsonParser.parseString("[\"-Dspring-boot.run.arguments=wait\"]"));
        // runTask answers at once with a runId; the run itself goes on after the answer.
        String runId = build.call("snout/runTask", params).get("runId").getAsString();
        // Waiting for the app's own output line proves that the app JVM Maven forked is up before
        // the cancel is sent.
        build.await(m -> m.toString().contains("\"line\":\"app says hi\"") && runId.equals(runIdOf(m)));
        JsonObject cancel = new JsonObject();
        cancel.addProperty("runId", runId);
        assertEquals(true, build.call("snout/cancelTask", cancel).get("cancelled").getAsBoolean());
        JsonObject done = build.await(m -> m.toString().contains("snout/taskFinished") && runId.equals(runIdOf(m)));
        assertEquals("cancelled", done.getAsJsonObject("params").get("outcome").getAsString());
        // Nothing the run started is left: the app's JVM went down with Maven's.
        String root = dir.resolve("build").toString();
        // The test counts any process whose command line mentions the build root as part of the
        // run and polls every 100 ms for up to 20 s until none is left; a process that does not
        // expose its command line reads as empty and never matches.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(root))) {
            if (System.nanoTime() > end) fail("a process of the cancelled run is still alive");
            Thread.sleep(100);
        }
    }

    @Test
    void runTestsReportsListenerEventsFiltersAndReruns() throws Exception {
        JsonObject params = new JsonObject();
        // Module ids come from the engine's model; moduleId returns the first one that ends with
        // the path, here ":lib".
        params.addProperty("module", build.moduleId(":lib"));
        List<JsonObject> all = build.run("snout/runTests", params);
        // A full run of lib gives 2 passed and 1 failed, and with the listener jar every event id
        // is a JUnit Platform unique id starting with [engine:junit-jupiter].
        assertEquals("{\"passed\":2,\"failed\":1,\"skipped\":0}", finished(all).get("tests").toString());
        assertTrue(events(all).stream().allMatch(e -> e.get("id").getAsString().startsWith("[engine:junit-jupiter]")), all.toString());

        // rerunFailed reruns only what failed in the run just before, so this depends on the full
        // run above: -Dtest=lib.LibTest#fails, giving 0 passed and 1 failed.
        params.addProperty("rerunFailed", true);
        List<JsonObject> rerun = build.run("snout/runTests", params);
        assertTrue(output(rerun).get(0).contains(" -Dtest=lib.LibTest#fails "), output(rerun).get(0));
        assertEquals("{\"passed\":0,\"failed\":1,\"skipped\":0}", finished(rerun).get("tests").toString());

        // rerunFailed is removed so that only the filter applies: the class filter runs
        // OtherTest's one passing test.
        params.remove("rerunFailed");
        params.add("filter", JsonParser.parseString("{\"kind\":\"class\",\"class\":\"lib.OtherTest\"}"));
        assertEquals("{\"passed\":1,\"failed\":0,\"skipped\":0}", finished(build.run("snout/runTests", params)).get("tests").toString());
        // The method filter runs LibTest.passes alone, so the failing test is left out and the
        // outcome is success.
        params.add("filter", JsonParser.parseString("{\"kind\":\"method\",\"class\":\"lib.LibTest\",\"method\":\"passes\"}"));
        List<JsonObject> method = build.run("snout/runTests", params);
        assertEquals("{\"passed\":1,\"failed\":0,\"skipped\":0}", finished(method).get("tests").toString());
        assertEquals("success", finished(method).get("outcome").getAsString());
    }

    @Test
    void withoutTheListenerTheSurefireReportsGiveTheEvents() throws Exception {
        // With the jar path pointing at an absent file, the events come from Surefire's reports,
        // so each id starts with "report:" and the counts stay 2 passed and 1 failed.
        System.setProperty("snout.junitListener", dir.resolve("absent.jar").toString());
        try {
            JsonObject params = new JsonObject();
            params.addProperty("module", build.moduleId(":lib"));
            List<JsonObject> run = build.run("snout/runTests", params);
            assertEquals("{\"passed\":2,\"failed\":1,\"skipped\":0}", finished(run).get("tests").toString());
            List<JsonObject> events = events(run);
            assertTrue(!events.isEmpty() && events.stream().allMatch(e -> e.get("id").getAsString().startsWith("report:")), run.toString());
        } finally {
            // Restored in finally so that tests run after this one get the listener events again.
            System.setProperty("snout.junitListener", dir.resolve("snout-junit-listener.jar").toString());
        }
    }

    @Test
    void dryRunOfTheSpringBootRunConfiguration() throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("module", build.moduleId(":app"));
        JsonObject config = null;
        // The last configuration of kind maven wins; for app it is the Spring Boot run with goals
        // spring-boot:run.
        for (JsonElement c : build.call("snout/runConfigurations", params).getAsJsonArray("configurations"))
            if (c.getAsJsonObject().get("kind").getAsString().equals("maven")) config = c.getAsJsonObject();
        assertEquals("spring-boot:run", config.get("goals").getAsString(), String.valueOf(config));
        // The model lists exactly one candidate, app.Boot, found through its SpringBootApplication
        // annotation, and not app.App, although App has a main method.
        assertTrue(build.engine.model().toString().contains("\"mainClassCandidates\":[\"app.Boot\"]"));

        JsonObject run = new JsonObject();
        run.add("config", config);
        // dryRun returns the commands without running them: the first element is the Maven
        // executable's path, ending in mvn, and the arguments end with -pl :app spring-boot:run.
        run.addProperty("dryRun", true);
        JsonArray command = build.call("snout/run", run).getAsJsonArray("commands").get(0).getAsJsonArray();
        assertTrue(command.get(0).getAsString().endsWith("mvn"), command.toString());
        assertTrue(command.toString().endsWith(",\"-pl\",\":app\",\"spring-boot:run\"]"), command.toString());
        // The run itself: dist's MavenRunTest, through lsp.
    }

    @Test
    void testsInFileLeavesOutConstructorsAndSeesPastScalaParameters() throws Exception {
        JsonObject params = new JsonObject();
        // The path and the text are sent together and no file is written there, so the check rests
        // on the text alone: the constructor is left out and only works is listed.
        params.addProperty("path", dir.resolve("build/app/src/test/java/app/LegacyTest.java").toString());
        params.addProperty("text", "package app; @org.junit.runner.RunWith(Object.class) public class LegacyTest {"
                + " public LegacyTest() { } public void works() { } }");
        assertEquals(List.of("works"), methods(build.call("snout/testsInFile", params).getAsJsonArray("classes")));
        params.addProperty("path", dir.resolve("build/app/src/test/scala/app/ShopSpec.scala").toString());
        // The constructor parameters with val and var in the class header must not stop the scan
        // from finding sells after its @Test annotation.
        params.addProperty("text", "package app\nclass ShopSpec(val shop: String, var n: Int) extends AnyFunSuite {\n"
                + "  @Test def sells(): Unit = {}\n}\n");
        assertEquals(List.of("sells"), methods(build.call("snout/testsInFile", params).getAsJsonArray("classes")));
    }

    /**
     * Only the methods of the first class in the answer are read.
     */
    private static List<String> methods(JsonArray classes) {
        List<String> out = new ArrayList<>();
        for (JsonElement m : classes.get(0).getAsJsonObject().getAsJsonArray("methods"))
            out.add(m.getAsJsonObject().get("name").getAsString());
        return out;
    }

    @Test
    void theWrapperPinsMavenAndRunsTheGoals(@TempDir Path root) throws Exception {
        // A minimal pom-packaged build, enough for the validate phase to succeed.
        SnoutEngineTest.write(root.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId>"
                + "<artifactId>wrapped</artifactId><version>1</version><packaging>pom</packaging></project>");
        SnoutEngineTest.write(root.resolve(".mvn/wrapper/maven-wrapper.properties"), "distributionUrl=https\\://repo.maven"
                + ".apache.org/maven2/org/apache/maven/apache-maven/3.8.7/apache-maven-3.8.7-bin.zip\n");
        // The mvnw script echoes a line and then execs the Maven on the PATH; it is written
        // without its mode bit, which MavenHome.command sets before running it.
        SnoutEngineTest.write(root.resolve("mvnw"), "#!/bin/sh\necho the wrapper runs\nexec mvn \"$@\"\n");
        Session wrapped = new Session(root);
        try {
            JsonObject goals = wrapped.call("snout/mavenGoals", new JsonObject()).getAsJsonArray("builds").get(0).getAsJsonObject();
            assertEquals("3.8.7", goals.get("mavenVersion").getAsString());
            assertEquals(true, goals.get("wrapper").getAsBoolean());
            JsonObject params = new JsonObject();
            params.addProperty("task", "validate");
            List<JsonObject> run = wrapped.run("snout/runTask", params);
            // The echoed command starts with ./mvnw, and the script's own line is the second
            // output line, after the command echo.
            assertTrue(output(run).get(0).startsWith("> ./mvnw -B -ntp -f "), output(run).get(0));
            assertEquals("the wrapper runs", output(run).get(1));
            assertEquals("success", finished(run).get("outcome").getAsString());
        } finally {
            wrapped.engine.shutdown();
        }
    }

    @Test
    void sourceGeneratorsRunAtStart(@TempDir Path root) throws Exception {
        // A fresh copy of the two-module build, so generated sources from other runs cannot be
        // present yet.
        mavenBuild(root);
        Session fresh = new Session(root);
        try {
            // The callback does nothing; the test watches the model and the log instead.
            fresh.engine.startGenerators(() -> { });
            String generated = root.resolve("lib/target/generated-sources/gen").toString();
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
            // The build is synced again, so the generated folder is in the model.
            while (!fresh.engine.model().toString().contains("\"" + generated + "\"")) {
                if (System.nanoTime() > end) fail("no generated sources in the model; log: " + fresh.log);
                Thread.sleep(100);
            }
            assertTrue(Files.isRegularFile(root.resolve("lib/target/generated-sources/gen/gen/Gen.java")));
            // The log names the build folder and the module: here "generated sources in <root
            // folder name> (:lib)".
            assertTrue(fresh.log.toString().contains("generated sources in " + root.getFileName() + " (:lib)"), fresh.log.toString());
        } finally {
            fresh.engine.shutdown();
        }
    }

    /**
     * Null for messages with no params, such as responses, and for ones without a runId, so those
     * never match any run.
     */
    private static String runIdOf(JsonObject message) {
        JsonObject p = message.getAsJsonObject("params");
        return p == null || !p.has("runId") ? null : p.get("runId").getAsString();
    }

    /**
     * The output lines of a run in the order they were sent; the first one is the command echo.
     */
    private static List<String> output(List<JsonObject> run) {
        return run.stream().filter(m -> m.get("method").getAsString().equals("snout/taskOutput"))
                .map(m -> m.getAsJsonObject("params").get("line").getAsString()).toList();
    }

    private static List<JsonObject> events(List<JsonObject> run) {
        return run.stream().filter(m -> m.get("method").getAsString().equals("snout/testEvent"))
                .map(m -> m.getAsJsonObject("params")).toList();
    }

    /**
     * The params of the run's last message, the taskFinished notification, which hold the outcome
     * and the test counts.
     */
    private static JsonObject finished(List<JsonObject> run) {
        return run.get(run.size() - 1).getAsJsonObject("params");
    }

    /** An engine over a synced build, as Lsp.session makes it, with what it sends kept. */
    static final class Session {
        /**
         * Everything the engine sends is appended here by its send callback under the list's own
         * lock, and await and run read it under the same lock; it is never cleared.
         */
        final List<JsonObject> sent = new ArrayList<>();
        /**
         * The engine's progress stream, with autoflush on; await puts it in the timeout message.
         */
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final Engine engine;
        /**
         * Request ids count up from 1 within one Session, so each answer can be matched to its
         * request.
         */
        private int ids;

        Session(Path root) throws IOException {
            // The build is planned and synced as the engine's startup would do it, and the model
            // and plans are then handed to the Engine; the Gradle output goes to a null stream.
            ProjectSync.Options project = new ProjectSync.Options();
            project.sync.projectDir = root.toFile();
            project.sync.gradleOutput = OutputStream.nullOutputStream();
            // The cache sits beside the root: for a root named build it is build-cache, and runs
            // are kept under its runs folder.
            project.cacheDir = root.resolveSibling(root.getFileName() + "-cache");
            // MavenHome's cache directory is static, so the Session made last decides where an
            // installed Maven is looked for.
            MavenHome.cacheDir(project.cacheDir);
            List<ProjectSync.Plan> plans = ProjectSync.plan(project);
            JsonObject model = ProjectSync.sync(project, plans);
            engine = new Engine(model, plans, m -> { synchronized (sent) { sent.add(m); } },
                    new PrintStream(log, true), project.cacheDir.resolve("runs"));
        }

        String moduleId(String path) {
            for (JsonElement m : engine.model().getAsJsonArray("modules"))
                if (m.getAsJsonObject().get("id").getAsString().endsWith(path)) return m.getAsJsonObject().get("id").getAsString();
            throw new AssertionError("no module " + path);
        }

        JsonObject module(JsonObject goals, String path) {
            for (JsonElement m : goals.getAsJsonArray("modules"))
                if (m.getAsJsonObject().get("project").getAsString().equals(path)) return m.getAsJsonObject();
            throw new AssertionError("no module " + path + " in " + goals);
        }

        JsonObject call(String method, JsonObject params) throws InterruptedException {
            int id = ++ids;
            JsonObject request = new JsonObject();
            request.addProperty("jsonrpc", "2.0");
            request.addProperty("id", id);
            request.addProperty("method", method);
            // A deep copy is sent, so params the test changes later, as the runTask test does with
            // offline, do not alter a request already sent.
            request.add("params", params.deepCopy());
            engine.receive(request);
            // Only answers carry an id; notifications, which have none, are skipped.
            JsonObject answer = await(m -> m.has("id") && m.get("id").getAsInt() == id);
            // An answer without a result is an error answer, so the test fails with its JSON.
            if (!answer.has("result")) fail(method + ": " + answer);
            return answer.getAsJsonObject("result");
        }

        /** The messages of a run, up to its taskFinished, which comes last. */
        List<JsonObject> run(String method, JsonObject params) throws InterruptedException {
            // The messages are filtered from the full list after taskFinished arrives, so the ones
            // sent before the runId came back are included.
            String runId = call(method, params).get("runId").getAsString();
            await(m -> m.toString().contains("snout/taskFinished") && runId.equals(runIdOf(m)));
            synchronized (sent) {
                return sent.stream().filter(m -> runId.equals(runIdOf(m))).toList();
            }
        }

        JsonObject await(Predicate<JsonObject> wanted) throws InterruptedException {
            // Rescans the whole list from its start every 50 ms for up to 3 minutes, so a message
            // sent before await began is still found; the first match in send order is returned.
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
            while (System.nanoTime() < end) {
                synchronized (sent) {
                    for (JsonObject m : sent) if (wanted.test(m)) return m;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("timed out; log: " + log);
        }
    }
}
