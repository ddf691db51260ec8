/*
 * Writes a two-module Maven build in a temporary folder, where app depends on its sibling lib and
 * has one JUnit test, then drives the engine over LSP through it. It picks app's maven run
 * configuration, runs it, and checks both the finished outcome and the printed line. It then runs
 * app's tests and checks the counts and the report for the single test. Each run is tied to its
 * notifications by the runId that the starting request returns, which finish uses to wait for the
 * end of that run.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Maven runs of a module that uses its sibling, through {@code lsp} with what the install ships: m2e's
 * workspace reader resolves the sibling, and the JUnit listener reports the tests.
 */
class MavenRunTest {

    /**
     * A fresh folder for the test, holding both the project and the engine's cache.
     */
    @TempDir
    Path dir;

    @Test
    void theSpringBootRunGoalAndTheTestsOfAModuleThatUsesItsSibling() throws Exception {
        Path project = dir.resolve("shop");
        // Opening of each child pom: the parent reference demo:shop:1, which each child completes
        // with its own artifactId and closes.
        String head = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                + "<parent><groupId>demo</groupId><artifactId>shop</artifactId><version>1</version></parent>";
        // The parent pom lists lib and app as modules, sets the compiler release to 17 and pins
        // the surefire and compiler plugin versions for both children.
        write(project.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0"
                + "</modelVersion><groupId>demo</groupId><artifactId>shop</artifactId><version>1</version><packaging>pom"
                + "</packaging><properties><maven.compiler.release>17</maven.compiler.release></properties><modules>"
                + "<module>lib</module><module>app</module></modules><build><pluginManagement><plugins><plugin>"
                + "<artifactId>maven-surefire-plugin</artifactId><version>3.5.2</version></plugin><plugin><artifactId>"
                + "maven-compiler-plugin</artifactId><version>3.13.0</version></plugin></plugins></pluginManagement>"
                + "</build></project>");
        write(project.resolve("lib/pom.xml"), head + "<artifactId>lib</artifactId></project>");
        // app depends on demo:lib:1, which exists only as the sibling module, and configures the
        // Spring Boot plugin with app.App as the main class that its run goal starts.
        write(project.resolve("app/pom.xml"), head + "<artifactId>app</artifactId><dependencies><dependency><groupId>demo"
                + "</groupId><artifactId>lib</artifactId><version>1</version></dependency><dependency><groupId>"
                + "org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><version>5.14.3</version><scope>test"
                + "</scope></dependency></dependencies><build><plugins><plugin><groupId>org.springframework.boot</groupId>"
                + "<artifactId>spring-boot-maven-plugin</artifactId><version>3.5.16</version><configuration><mainClass>"
                + "app.App</mainClass></configuration></plugin></plugins></build></project>");
        write(project.resolve("lib/src/main/java/lib/Lib.java"), "package lib; public class Lib { public static int two() { return 2; } }");
        // main prints "app says " plus Lib.two(), so a run that reaches lib's class prints "app
        // says 2".
        write(project.resolve("app/src/main/java/app/App.java"), "package app; public class App {"
                + " public static void main(String[] a) { System.out.println(\"app says \" + lib.Lib.two()); } }");
        write(project.resolve("app/src/test/java/app/AppTest.java"), "package app; class AppTest {"
                + " @org.junit.jupiter.api.Test void usesLib() { org.junit.jupiter.api.Assertions.assertEquals(2, lib.Lib.two()); } }");
        try (LspClient lsp = LspClient.start(project, dir.resolve("cache"))) {
            lsp.initialize(project);
            JsonObject config = null;
            // Keeps the last configuration of kind maven among those offered for app; if no
            // configuration has that kind, config stays null.
            for (JsonElement c : lsp.request("snout/runConfigurations", JsonParser.parseString("{\"module\":\"shop:app\"}"))
                    .getAsJsonObject("result").getAsJsonArray("configurations")) {
                if ("maven".equals(c.getAsJsonObject().get("kind").getAsString())) config = c.getAsJsonObject();
            }
            JsonObject run = new JsonObject();
            run.add("config", config);
            JsonObject finished = finish(lsp, lsp.request("snout/run", run));
            assertEquals("success", finished.get("outcome").getAsString(), finished.toString());
            String runId = finished.get("runId").getAsString();
            // Program output arrives as line notifications tagged with the run's id; matching the
            // id as well keeps output from another run from satisfying the wait.
            lsp.await(m -> m.toString().contains("\"runId\":\"" + runId + "\",\"stream\":\"stdout\",\"line\":\"app says 2\""),
                    LspClient.ANSWER);

            JsonObject tests = finish(lsp, lsp.request("snout/runTests", JsonParser.parseString("{\"module\":\"shop:app\"}")));
            // Exactly one test, AppTest.usesLib, must pass, and it only compiles and passes if
            // lib's classes are on app's test classpath.
            assertEquals("{\"passed\":1,\"failed\":0,\"skipped\":0}", String.valueOf(tests.get("tests")), tests.toString());
            String testsId = tests.get("runId").getAsString();
            // The listener reports the test as a notification that carries JUnit's unique id of
            // usesLib together with this run's id.
            lsp.await(m -> m.toString().contains("\"id\":\"[engine:junit-jupiter]/[class:app.AppTest]/[method:usesLib()]\"")
                    && m.toString().contains("\"runId\":\"" + testsId + "\""), LspClient.ANSWER);
            assertEquals(0, lsp.shutdown());
        }
    }

    /** The taskFinished of the run a request started. */
    private static JsonObject finish(LspClient lsp, JsonObject answer) {
        // The request's answer only starts the run; its runId is what ties the later
        // snout/taskFinished notification to it.
        String runId = answer.getAsJsonObject("result").get("runId").getAsString();
        // The method check comes first, so the && guard reads params and runId only from
        // taskFinished messages, which carry them.
        return lsp.await(m -> m.toString().contains("\"method\":\"snout/taskFinished\"")
                && runId.equals(m.getAsJsonObject("params").get("runId").getAsString()), LspClient.ANSWER).getAsJsonObject("params");
    }
}
