/*
 * Runs the engine's language server on a temporary folder of three Gradle builds and drives it
 * through LspClient in ordered steps. The folder, repository and client are static, so each step
 * depends on the state left by the one before: the import must finish before tasks, tests and runs
 * are asked for. The restart step replaces the client that stop later shuts down. Most steps send
 * a request, take the runId from its answer and await notifications carrying that id.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.params;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@code snout-engine lsp} on a folder of Gradle builds: the import, the generated sources, a build that
 * syncs late, tasks, tests and run configurations, and a build resynced after a restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GradleLspTest {

    /**
     * Static, so the folder lasts for the whole class and the cache is still there when the engine
     * restarts.
     */
    @TempDir
    static Path dir;

    private static Path folder;
    private static LspClient lsp;

    @BeforeAll
    static void writeAndStart() throws Exception {
        folder = dir.resolve("builds");
        // greet starts with no dependencies, and the restart test later rewrites its pom.
        GradleBuilds.repository(dir.resolve("repo"), "");
        GradleBuilds.demo(folder.resolve("demo"), dir.resolve("repo"));
        GradleBuilds.wrapper(folder.resolve("other"));
        LspClient.write(folder.resolve("other/settings.gradle"), "rootProject.name = 'other'\n");
        // A build whose sync outlasts the others' by far, so the session starts without it.
        GradleBuilds.wrapper(folder.resolve("slow"));
        // The settings script itself sleeps 8000 ms, which is what delays this build's sync.
        LspClient.write(folder.resolve("slow/settings.gradle"), "rootProject.name = 'slow'\nThread.sleep(8000)\n");
        LspClient.write(folder.resolve("slow/build.gradle"), "apply plugin: 'java'\n");
        lsp = engine();
    }

    private static LspClient engine() throws Exception {
        // The engine gets the builds folder, a cache under dir and a separate Gradle user home.
        // The same cache is reused when engine() runs again after the restart.
        LspClient client = LspClient.start(folder, dir.resolve("cache"), "--gradle-user-home", dir.resolve("gradle-home").toString());
        client.initialize(folder);
        return client;
    }

    @AfterAll
    static void stop() throws Exception {
        // try-with-resources closes the client even if the exit code is not 0. The finally block
        // checks daemons even when that assertion fails.
        try (LspClient client = lsp) {
            assertEquals(0, client.shutdown());
        } finally {
            // The engine stops the daemons it started when it exits.
            assertEquals(List.of(), GradleBuilds.daemonsLeft(dir.resolve("cache"), Duration.ofSeconds(10)));
        }
    }

    @Test
    @Order(1)
    void importsTheBuildsWithTheGeneratedSourcesAndTheLateBuild() throws Exception {
        // The compile error is the one jdtls gives once bad's projects, library, included build and the
        // sources generated at the start are on its classpath.
        JsonObject problem = lsp.await(m -> method(m, "textDocument/publishDiagnostics")
                && params(m).get("uri").getAsString().endsWith("/bad/Bad.java") && params(m).getAsJsonArray("diagnostics").size() == 1
                && params(m).getAsJsonArray("diagnostics").get(0).toString().contains("Type mismatch"), Duration.ofMinutes(4));
        // LSP lines are zero-based, so 2 is the third line of Bad.java, where the int is assigned.
        assertEquals(2, params(problem).getAsJsonArray("diagnostics").get(0).getAsJsonObject().getAsJsonObject("range")
                .getAsJsonObject("start").get("line").getAsInt());
        // Ids.java is found under cache/build, so the generated sources were written into the
        // engine's cache.
        try (Stream<Path> files = Files.walk(dir.resolve("cache/build"))) {
            assertTrue(files.anyMatch(f -> f.endsWith("ids/app/Ids.java")));
        }
        // The build that missed the start joins in the background.
        lsp.await(m -> method(m, "snout/modelChanged"), Duration.ofMinutes(2));
        List<String> modules = new ArrayList<>();
        for (JsonElement m : lsp.request("snout/readiness", new JsonObject()).getAsJsonObject("result").getAsJsonArray("modules")) {
            modules.add(m.getAsJsonObject().get("module").getAsString());
        }
        // Projects are joined to their build with ":" and an included build with "/", as in
        // demo:app and demo/incl.
        assertTrue(modules.containsAll(List.of("demo", "demo:app", "demo:lib", "demo:bad", "demo/incl", "other", "slow")), modules.toString());
    }

    @Test
    @Order(2)
    void listsTheTasksAndRunsACompileThatFails() throws IOException {
        JsonObject tasks = lsp.request("snout/gradleTasks", JsonParser.parseString("{\"build\":\"demo\"}")).getAsJsonObject("result")
                .getAsJsonArray("builds").get(0).getAsJsonObject();
        List<String> seen = new ArrayList<>();
        for (JsonElement p : tasks.getAsJsonArray("projects")) {
            for (JsonElement g : p.getAsJsonObject().getAsJsonArray("groups")) {
                for (JsonElement t : g.getAsJsonObject().getAsJsonArray("tasks")) {
                    seen.add(g.getAsJsonObject().get("name").getAsString() + " " + t.getAsJsonObject().get("path").getAsString());
                }
            }
        }
        // Each entry is a group name and a task path. sleepy has no group in its build file and
        // appears under "other".
        assertTrue(seen.containsAll(List.of("application :app:run", "generation :app:generateIds", "other :app:sleepy",
                "build :incl:jar", "verification :app:test")), seen.toString());

        String runId = runId(lsp.request("snout/runTask", JsonParser.parseString("{\"build\":\"demo\",\"project\":\":bad\",\"task\":\"compileJava\"}")));
        JsonObject finished = finished(runId);
        assertEquals("failed", finished.get("outcome").getAsString(), finished.toString());
        JsonObject problem = params(lsp.await(m -> method(m, "snout/buildProblems") && runId.equals(params(m).get("runId").getAsString()),
                Duration.ZERO)).getAsJsonArray("problems").get(0).getAsJsonObject();
        assertTrue(problem.get("file").getAsString().endsWith("/bad/Bad.java"), problem.toString());
        assertEquals(3, problem.get("line").getAsInt());
        assertTrue(problem.get("message").getAsString().contains("incompatible types"), problem.toString());
        lsp.await(m -> method(m, "snout/taskProgress") && params(m).toString().contains("\"runId\":\"" + runId
                + "\",\"task\":\":bad:compileJava\",\"event\":\"finished\",\"outcome\":\"failed\""), Duration.ZERO);
        output(runId, "1 error", Duration.ZERO);
    }

    @Test
    @Order(3)
    void cancelsALongTask() throws IOException {
        String runId = runId(lsp.request("snout/runTask", JsonParser.parseString("{\"build\":\"demo\",\"task\":\":app:sleepy\"}")));
        // sleepy prints this line before it sleeps, so the task is running when the cancel request
        // goes out.
        output(runId, "sleeping", LspClient.ANSWER);
        JsonObject cancel = lsp.request("snout/cancelTask", JsonParser.parseString("{\"runId\":\"" + runId + "\"}"));
        assertEquals("{\"cancelled\":true}", cancel.get("result").toString());
        // The five-minute sleep is cut short, so "cancelled" arrives within the three-minute limit
        // of finished.
        assertEquals("cancelled", finished(runId).get("outcome").getAsString());
    }

    @Test
    @Order(4)
    void runsTheTestsThatEachFilterNames() throws IOException {
        // tests sorts the names, so the expected strings are in alphabetical order, not event
        // order.
        assertEquals("[bad() failed, fine() passed, two() passed]", tests("{}"));
        // After the full run above, rerunFailed runs only bad(), the one test that failed.
        assertEquals("[bad() failed]", tests("{\"rerunFailed\":true}"));
        assertEquals("[fine() passed]", tests("{\"filter\":{\"kind\":\"package\",\"package\":\"app.more\"}}"));
        assertEquals("[bad() failed, two() passed]", tests("{\"filter\":{\"kind\":\"class\",\"class\":\"app.AppTest\"}}"));
        assertEquals("[two() passed]", tests("{\"filter\":{\"kind\":\"method\",\"class\":\"app.AppTest\",\"method\":\"two\"}}"));
    }

    @Test
    @Order(5)
    void runsTheGradleRunConfiguration() throws IOException {
        JsonObject config = null;
        for (JsonElement c : lsp.request("snout/runConfigurations", JsonParser.parseString("{\"module\":\"demo:app\"}"))
                .getAsJsonObject("result").getAsJsonArray("configurations")) {
            // If several configurations have kind gradle, the last one is kept.
            if ("gradle".equals(c.getAsJsonObject().get("kind").getAsString())) config = c.getAsJsonObject();
        }
        assertEquals(":app:run", config.get("task").getAsString());
        JsonObject run = new JsonObject();
        run.add("config", config);
        String runId = runId(lsp.request("snout/run", run));
        assertEquals("success", finished(runId).get("outcome").getAsString());
        // "hi x" comes from Greet with the generated Ids.ID, 2 from lib, and incl from the
        // included build.
        output(runId, "app says hi x2incl", Duration.ZERO);
    }

    @Test
    @Order(6)
    void resyncsABuildWithAMovingDependencyAfterARestart() throws Exception {
        // The first engine must exit before the second starts on the same cache folder.
        assertEquals(0, lsp.shutdown());
        // The snapshot now brings a library along: the cached model is used at once, and demo, whose
        // snapshot may have moved, syncs again in the background.
        GradleBuilds.greetDependencies(dir.resolve("repo"),
                "<dependency><groupId>com.example</groupId><artifactId>extra</artifactId><version>1.0</version></dependency>");
        lsp = engine();
        lsp.await(m -> method(m, "snout/modelChanged"), Duration.ofMinutes(3));
        try (Stream<Path> files = Files.walk(dir.resolve("cache/jdtls"))) {
            // extra reaches the model only through the rewritten greet pom, so finding it shows
            // demo was synced again.
            Path model = files.filter(f -> f.endsWith("model.json")).findFirst().orElseThrow();
            assertTrue(Files.readString(model).contains("\"id\": \"com.example:extra:1.0\""), lsp.log());
        }
        assertTrue(lsp.log().contains("the builds did not change since the last sync; using its model (1 build(s) sync again"), lsp.log());
    }

    /** Runs demo:app's tests with the given parameters; the tests that finished, in the order of their events. */
    private static String tests(String params) throws IOException {
        JsonObject p = JsonParser.parseString(params).getAsJsonObject();
        p.addProperty("module", "demo:app");
        String runId = runId(lsp.request("snout/runTests", p));
        finished(runId);
        List<String> tests = new ArrayList<>();
        // The predicate collects each finished test event of this run as it passes and returns
        // true only at that run's taskFinished.
        lsp.await(m -> {
            if (method(m, "snout/testEvent") && runId.equals(params(m).get("runId").getAsString())
                    && "finished".equals(params(m).get("event").getAsString()) && "test".equals(params(m).get("kind").getAsString())) {
                tests.add(params(m).get("name").getAsString() + " " + params(m).get("outcome").getAsString());
            }
            return method(m, "snout/taskFinished") && runId.equals(params(m).get("runId").getAsString());
        }, Duration.ZERO);
        // sort(null) uses natural String order, so the result does not depend on the order the
        // events came in.
        tests.sort(null);
        return tests.toString();
    }

    private static void output(String runId, String line, Duration wait) {
        lsp.await(m -> method(m, "snout/taskOutput") && runId.equals(params(m).get("runId").getAsString())
                && line.equals(params(m).get("line").getAsString()), wait);
    }

    private static String runId(JsonObject answer) {
        assertTrue(answer.has("result"), answer.toString());
        return answer.getAsJsonObject("result").get("runId").getAsString();
    }

    /**
     * Waits up to three minutes for this run's taskFinished and returns its params, which hold the
     * outcome.
     */
    private static JsonObject finished(String runId) {
        return params(lsp.await(m -> method(m, "snout/taskFinished") && runId.equals(params(m).get("runId").getAsString()),
                Duration.ofMinutes(3)));
    }

    /**
     * Answers to requests carry no method field, so only messages that name a method can match.
     */
    private static boolean method(JsonObject message, String method) {
        return message.has("method") && method.equals(message.get("method").getAsString());
    }
}
