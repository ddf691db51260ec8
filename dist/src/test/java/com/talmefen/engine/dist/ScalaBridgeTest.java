/*
 * Writes a Gradle build whose lib and tool subprojects both apply the scala plugin and add one
 * shared Scala folder as a source directory, after making sure the Scala compiler artifacts are in
 * the local Maven repository. One test starts the engine with the Scala bridge and checks its
 * cached state and compiled classes. It then edits Greeter.scala three ways, checking that the
 * Java in lib is rebuilt against it, that Scala errors are reported, and that a restart on the
 * same cache finds nothing to do. The other test runs without the bridge on its own cache and
 * expects the Java to fail.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.method;
import static com.talmefen.engine.dist.LspClient.params;
import static com.talmefen.engine.dist.LspClient.write;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Scala bridge of {@code snout-engine lsp} on a Gradle build (run by the stand-in Gradle 8.10 of
 * stubs/gradle): Java in {@code lib} uses a Scala class from a folder that {@code lib} and {@code tool}
 * both compile.
 */
class ScalaBridgeTest {

    /** What Gradle's scala plugin resolves for Scala 2.13.11 and its default zinc, fetched into the local repository. */
    private static final List<String> ARTIFACTS = List.of("org.scala-sbt:zinc_2.13:1.9.3",
            "org.scala-sbt:compiler-bridge_2.13:1.9.3:jar:sources", "org.scala-lang:scala-compiler:2.13.11",
            "com.eed3si9n:sjson-new-core_2.13:0.9.1");

    /**
     * The default local Maven repository: mvn fetches the artifacts into it, and it is the only
     * repository the Gradle build reads from.
     */
    private static final Path REPOSITORY = Path.of(System.getProperty("user.home"), ".m2", "repository");

    /**
     * Source of the shared class. The first test rewrites the file from it and writes it back
     * unchanged at the end, so the file on disk again matches this text.
     */
    private static final String GREETER = """
            package shared

            class Greeter(name: String) {
              def greet(): String = "Hello, " + name
            }
            """;

    /**
     * Static, so the one build written by writeTheBuild serves both tests; each test uses its own
     * cache folder under it.
     */
    @TempDir
    static Path dir;

    static Path project;

    @BeforeAll
    static void writeTheBuild() throws Exception {
        for (String artifact : ARTIFACTS) {
            // Coordinates are group:artifact:version, optionally followed by type and classifier;
            // only the fifth part changes the file name.
            String[] gav = artifact.split(":");
            // Maven's repository layout: for
            // "org.scala-sbt:compiler-bridge_2.13:1.9.3:jar:sources" this gives
            // org/scala-sbt/compiler-bridge_2.13/1.9.3/compiler-bridge_2.13-1.9.3-sources.jar.
            Path jar = REPOSITORY.resolve(gav[0].replace('.', '/')).resolve(gav[1]).resolve(gav[2])
                    .resolve(gav[1] + "-" + gav[2] + (gav.length > 4 ? "-" + gav[4] : "") + ".jar");
            if (!Files.isRegularFile(jar)) {
                // Fetches a missing artifact into the same repository with the dependency plugin's
                // get goal, in batch and quiet mode, sending all output to mvn.log so a failure
                // can show it.
                Process mvn = new ProcessBuilder("mvn", "-B", "-q", "-Dmaven.repo.local=" + REPOSITORY,
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get", "-Dartifact=" + artifact)
                        .redirectErrorStream(true).redirectOutput(dir.resolve("mvn.log").toFile()).start();
                // Waits at most ten minutes, then kills the fetch.
                if (!mvn.waitFor(10, TimeUnit.MINUTES)) {
                    mvn.destroyForcibly();
                }
                assertEquals(0, mvn.exitValue(), Files.readString(dir.resolve("mvn.log")));
            }
        }
        project = dir.resolve("shop");
        Path gradle = Path.of("../stubs/gradle/target/gradle-8.10-bin.zip").toAbsolutePath().normalize();
        // The wrapper takes the Gradle distribution from the local zip; the backslash escapes the
        // colon in properties syntax and is read back as a plain colon.
        write(project.resolve("gradle/wrapper/gradle-wrapper.properties"), "distributionUrl=file\\:" + gradle + "\n");
        write(project.resolve("settings.gradle"), "rootProject.name = 'shop'\ninclude 'lib', 'tool'\n");
        // Both subprojects add ../shared/src/main/scala as a source folder, so the one Greeter
        // source belongs to lib and to tool.
        write(project.resolve("build.gradle"), "subprojects {\n    apply plugin: 'scala'\n"
                + "    repositories { maven { url = uri('" + REPOSITORY.toUri() + "') } }\n"
                + "    dependencies { implementation 'org.scala-lang:scala-library:2.13.11' }\n"
                + "    sourceSets.main.scala.srcDir '../shared/src/main/scala'\n}\n");
        write(project.resolve("tool/src/main/scala/tool/Tool.scala"), "package tool\n\nobject Tool {\n  def greeter = new shared.Greeter(\"tool\")\n}\n");
        // Java that the scala plugin compiles together with the Scala it uses.
        write(project.resolve("lib/src/main/scala/lib/App.java"), """
                package lib;

                public class App {
                    String hello() {
                        return new shared.Greeter("app").greet();
                    }
                }
                """);
        write(project.resolve("shared/src/main/scala/shared/Greeter.scala"), GREETER);
    }

    @Test
    void compilesTheSharedFolderForJavaAgainWhenItChangesAndNotWhenItDidNot() throws Exception {
        Path cache = dir.resolve("cache");
        Path greeter = project.resolve("shared/src/main/scala/shared/Greeter.scala");
        try (LspClient lsp = start(cache)) {
            // The bridge keeps its state as scala-bridge.json somewhere under the cache, with a
            // single unit even though two subprojects compile the shared folder.
            JsonObject state = JsonParser.parseString(Files.readString(find(cache, "scala-bridge.json"))).getAsJsonObject();
            assertEquals(1, state.getAsJsonObject("units").size(), state.toString());
            // The compiled Greeter lands in unit 0's output folder, under its package directory
            // shared.
            assertTrue(find(cache.resolve("bridge"), "Greeter.class").toString().contains("/classes-scala/0/shared/"));
            assertEquals(1, build(lsp), "the Java file sees the Scala class; " + lsp.log());

            // Renaming greet breaks App.hello, so the build is not up to date and App.java gets a
            // diagnostic naming the undefined method.
            write(greeter, GREETER.replace("greet()", "welcome()"));
            assertFalse(scalaChanged(lsp, greeter).get("upToDate").getAsBoolean());
            lsp.await(m -> "textDocument/publishDiagnostics".equals(method(m))
                    && params(m).get("uri").getAsString().endsWith("/lib/App.java")
                    && params(m).toString().contains("greet() is undefined"), LspClient.ANSWER);

            // Making greet return 42 against its declared String is a Scala error. Because the
            // change is sent as a notification, its outcome arrives only as a snout/buildProblems
            // notification.
            write(greeter, GREETER.replace("\"Hello, \" + name", "42"));
            lsp.notify("snout/scalaChanged", files(greeter));
            JsonObject problems = params(lsp.await(m -> "snout/buildProblems".equals(method(m))
                    && params(m).toString().contains("Greeter.scala"), Duration.ofMinutes(5)));
            JsonObject problem = problems.getAsJsonArray("problems").get(0).getAsJsonObject();
            // The fourth line of GREETER, counting from 1, is the def greet line, so the expected
            // problem reads <path>:4:error.
            assertEquals(greeter.toString() + ":4:error", problem.get("file").getAsString() + ":"
                    + problem.get("line").getAsInt() + ":" + problem.get("severity").getAsString(), problems.toString());

            // Restoring the source must clear the error and let lib's Java compile again.
            write(greeter, GREETER);
            JsonObject fixed = scalaChanged(lsp, greeter);
            assertTrue(fixed.get("error").isJsonNull(), fixed.toString());
            assertEquals(1, build(lsp), lsp.log());
            assertEquals(0, lsp.shutdown());
        }
        // A second engine on the same cache finds the recorded state current and logs that,
        // instead of compiling the Scala again.
        try (LspClient lsp = start(cache)) {
            assertTrue(lsp.log().contains("Scala in shop is up to date"), lsp.log());
            assertEquals(1, build(lsp), lsp.log());
            assertEquals(0, lsp.shutdown());
        }
    }

    @Test
    void compilesNoScalaWithoutTheBridge() throws Exception {
        Path cache = dir.resolve("no-bridge");
        try (LspClient lsp = start(cache, "--no-scala-bridge")) {
            // Without the bridge the Java in lib cannot resolve shared.Greeter, so the build
            // returns 2 instead of 1, and no bridge folder is created in the cache.
            assertEquals(2, build(lsp), "the Java file does not see the Scala class; " + lsp.log());
            assertFalse(Files.exists(cache.resolve("bridge")), lsp.log());
            assertEquals(0, lsp.shutdown());
        }
    }

    /** Starts the engine on the build and waits until every module is ready. */
    private static LspClient start(Path cache, String... options) throws Exception {
        // Gradle's user home goes under the shared temporary folder, away from the home of the
        // user running the tests.
        List<String> args = new ArrayList<>(List.of("--gradle-user-home", dir.resolve("gradle-home").toString()));
        args.addAll(List.of(options));
        LspClient lsp = LspClient.start(project, cache, args.toArray(new String[0]));
        try {
            lsp.initialize(project);
            // Waits for readiness of the whole workspace (module null, stage ready, at least one
            // module), allowing up to eight minutes.
            lsp.await(m -> "snout/readiness".equals(method(m)) && params(m).get("module").isJsonNull()
                    && "ready".equals(params(m).get("stage").getAsString()) && params(m).get("modules").getAsInt() > 0,
                    Duration.ofMinutes(8));
            return lsp;
        } catch (IOException | RuntimeException | Error e) {
            // The caller never receives a client whose start failed, so it is closed here before
            // the error propagates.
            lsp.close();
            throw e;
        }
    }

    /** Sends {@code snout/scalaChanged} for a file and returns the result of its one build. */
    private static JsonObject scalaChanged(LspClient lsp, Path file) throws IOException {
        JsonObject answer = lsp.request("snout/scalaChanged", files(file));
        JsonArray builds = answer.getAsJsonObject("result").getAsJsonArray("builds");
        // One changed file in the shared folder must give exactly one build, matching the single
        // unit the bridge keeps for that folder.
        assertEquals(1, builds.size(), answer.toString());
        return builds.get(0).getAsJsonObject();
    }

    private static JsonObject files(Path file) {
        // Params of snout/scalaChanged: a files array holding the one path as a string.
        JsonObject params = new JsonObject();
        params.add("files", new JsonArray());
        params.getAsJsonArray("files").add(file.toString());
        return params;
    }

    /** jdtls's incremental build: 1 when no file has an error. */
    private static int build(LspClient lsp) throws IOException {
        // False asks for an incremental build rather than a full rebuild; the result is read as an
        // int.
        return lsp.request("java/buildWorkspace", new JsonPrimitive(false)).get("result").getAsInt();
    }

    private static Path find(Path root, String name) throws IOException {
        // Files.walk keeps directories open, so the try closes the stream; a missing file fails
        // the test with the root in the message.
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(f -> f.getFileName().toString().equals(name)).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + name + " under " + root));
        }
    }
}
