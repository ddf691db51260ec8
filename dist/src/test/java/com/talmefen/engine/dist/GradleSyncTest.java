/*
 * Sets up three Gradle builds under a temporary folder, runs the installed engine's sync command
 * on that folder as a child process, and checks the JSON model it writes. The builds are demo,
 * made against a local repository; broken, whose script fails while configuring; and boot, whose
 * buildSrc registers a plugin under the Spring Boot id. The model must mark broken as failed with
 * Gradle's message, find boot's main class, and describe demo's builds, projects, test task,
 * modules, dependencies and libraries. The finally block checks that the Gradle daemons started by
 * sync stop once they are idle.
 */
package com.talmefen.engine.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code snout-engine sync} on a folder of Gradle builds: two that sync, one that fails to configure. */
class GradleSyncTest {

    /**
     * Everything the run touches lives under this per-test directory: the builds, the repository,
     * the Gradle user home, the caches, the log and the model.
     */
    @TempDir
    Path dir;

    @Test
    void modelsEveryBuildAndReportsTheOneThatFails() throws Exception {
        Path folder = dir.resolve("builds");
        // The repository is made first because demo is pointed at it, and the model must later
        // give the greet jar's path inside it.
        GradleBuilds.repository(dir.resolve("repo"), "");
        GradleBuilds.demo(folder.resolve("demo"), dir.resolve("repo"));
        GradleBuilds.wrapper(folder.resolve("broken"));
        LspClient.write(folder.resolve("broken/settings.gradle"), "rootProject.name = 'broken'\n");
        // The property foo is undefined, so configuring fails with the exact reason asserted
        // below.
        LspClient.write(folder.resolve("broken/build.gradle"), "apply plugin: 'java'\nfoo.bar()\n");
        // The Spring Boot plugin id, from buildSrc, and an application whose annotation holds an array.
        GradleBuilds.wrapper(folder.resolve("boot"));
        LspClient.write(folder.resolve("boot/build.gradle"), "apply plugin: 'java'\napply plugin: 'org.springframework.boot'\n");
        LspClient.write(folder.resolve("boot/buildSrc/src/main/resources/META-INF/gradle-plugins/org.springframework.boot.properties"),
                "implementation-class=Boot\n");
        LspClient.write(folder.resolve("boot/buildSrc/src/main/java/Boot.java"),
                "public class Boot implements org.gradle.api.Plugin<org.gradle.api.Project> { public void apply(org.gradle.api.Project p) { } }\n");
        // The annotation has no import and takes an array value, yet app.Boot must still be listed
        // as a main class candidate.
        LspClient.write(folder.resolve("boot/src/main/java/app/Boot.java"), "package app;\n@SpringBootApplication(exclude = {Object.class})\nclass Boot {}\n");
        Path out = dir.resolve("model.json");
        // With --offline, dependencies must come from the local repository; --project-cache-dir is
        // checked near the end.
        ProcessBuilder builder = new ProcessBuilder(LspClient.install().resolve("bin/snout-engine").toString(), "sync",
                folder.toString(), "--out", out.toString(), "--gradle-user-home", dir.resolve("gradle-home").toString(),
                "--project-cache-dir", dir.resolve("project-caches").toString(), "--no-sources", "--offline",
                "--parallel", "2", "--daemon-idle-minutes", "1").redirectErrorStream(true)
                .redirectOutput(dir.resolve("sync.log").toFile());
        // The engine runs on the same Java as the test.
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // The engine's caches, with the daemon registries, go under the test's folder.
        builder.environment().put("XDG_CACHE_HOME", dir.resolve("cache").toString());
        Process sync = builder.start();
        try {
            // waitFor returns false on timeout; the process is still destroyed in the finally
            // block.
            assertTrue(sync.waitFor(5, TimeUnit.MINUTES), "sync did not end");
            // The log is passed as each assertion's message, so a failure shows the engine's
            // output.
            String log = Files.readString(dir.resolve("sync.log"));
            // Exit code 1: a build failed, while the model still holds the one that synced.
            assertEquals(1, sync.exitValue(), log);
            // The model is written even though the exit code is 1.
            JsonObject model = JsonParser.parseString(Files.readString(out)).getAsJsonObject();

            JsonObject broken = build(model, "broken");
            assertEquals("failed", broken.get("status").getAsString(), log);
            assertEquals("Could not get unknown property 'foo' for root project 'broken' of type org.gradle.api.Project.",
                    broken.get("reason").getAsString());

            // A substring match on the serialized JSON, so the key and the array must appear
            // exactly in this form.
            assertTrue(build(model, "boot").toString().contains("\"mainClassCandidates\":[\"app.Boot\"]"), log);

            JsonObject demo = build(model, "demo");
            assertEquals("synced", demo.get("status").getAsString(), demo.toString());
            List<String> builds = new ArrayList<>();
            for (JsonElement b : demo.getAsJsonArray("builds")) {
                builds.add(b.getAsJsonObject().get("kind").getAsString() + " " + b.getAsJsonObject().get("name").getAsString());
            }
            // The order matters: the root build comes first, then the included one.
            assertEquals(List.of("root demo", "included incl"), builds);
            JsonObject app = null;
            // Index 0 is the root build, as the previous assertion showed; if no :app project is
            // found, app stays null and the next line throws.
            for (JsonElement p : demo.getAsJsonArray("builds").get(0).getAsJsonObject().getAsJsonArray("projects")) {
                if (":app".equals(p.getAsJsonObject().get("path").getAsString())) app = p.getAsJsonObject();
            }
            // The test task runs JUnit Platform on the test source set.
            JsonObject test = app.getAsJsonArray("testTasks").get(0).getAsJsonObject();
            assertEquals(":app:test", test.get("path").getAsString());
            assertEquals("junit-platform", test.get("framework").getAsString());
            assertEquals("[\"test\"]", test.get("sourceSets").toString());

            // Module ids join build and project with ':' inside a build and use '/' for an
            // included build.
            JsonObject main = module(model, "demo:app");
            assertEquals(folder.resolve("demo/app/src/main/java").toString(),
                    main.getAsJsonArray("sourceRoots").get(0).getAsJsonObject().get("dir").getAsString());
            JsonObject deps = main.getAsJsonObject("dependencies");
            // An exact string comparison, so both the order of the dependencies and the order of
            // their fields must match.
            assertEquals("[{\"kind\":\"module\",\"id\":\"demo:lib\"},{\"kind\":\"library\",\"id\":\"com.example:greet:1.0-SNAPSHOT\"},"
                    + "{\"kind\":\"module\",\"id\":\"demo/incl\"}]", deps.get("compile").toString());
            assertTrue(deps.get("test").toString().contains("\"org.junit.jupiter:junit-jupiter-api:"), deps.toString());
            // Called only for its check: it throws if the module is missing.
            module(model, "demo/incl");
            // Every library must have null sources; only the greet library's file is compared.
            for (JsonElement library : model.getAsJsonArray("libraries")) {
                JsonObject l = library.getAsJsonObject();
                if (l.get("id").getAsString().startsWith("com.example:greet:")) {
                    assertEquals(dir.resolve("repo/com/example/greet/1.0-SNAPSHOT/greet-1.0-SNAPSHOT.jar").toString(),
                            l.get("file").getAsString());
                }
                // --no-sources
                assertTrue(l.get("sources").isJsonNull(), l.toString());
            }
            // --project-cache-dir keeps Gradle's project cache out of the build.
            assertFalse(Files.exists(folder.resolve("demo/.gradle")));
            // The project cache folder must hold exactly three entries, one for each build in the
            // folder.
            try (var caches = Files.list(dir.resolve("project-caches"))) {
                assertEquals(3, caches.count());
            }
        } finally {
            // Runs whether or not the assertions passed, so a hung sync process cannot outlive the
            // test.
            sync.destroy();
            // The daemons that sync left stop after the one idle minute.
            assertEquals(List.of(), GradleBuilds.daemonsLeft(dir.resolve("cache/TalmeFen"), Duration.ofMinutes(3)));
        }
    }

    /**
     * Scans gradleBuilds in order and returns the first entry with this id; if none matches, it
     * fails with the whole model in the message.
     */
    private static JsonObject build(JsonObject model, String id) {
        for (JsonElement b : model.getAsJsonArray("gradleBuilds")) {
            if (id.equals(b.getAsJsonObject().get("id").getAsString())) return b.getAsJsonObject();
        }
        throw new AssertionError("no build " + id + " in " + model);
    }

    /**
     * Works the same way over modules, but the failure message shows only the modules array.
     */
    private static JsonObject module(JsonObject model, String id) {
        for (JsonElement m : model.getAsJsonArray("modules")) {
            if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        }
        throw new AssertionError("no module " + id + " in " + model.get("modules"));
    }
}
