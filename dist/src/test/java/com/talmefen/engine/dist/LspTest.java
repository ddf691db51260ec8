/*
 * Writes a Maven parent project, shop, with one module, app, whose method returns a String where
 * an int is declared. It starts the engine's lsp over stdio and waits for the readiness
 * notification with a null module and stage ready. It then asks snout/readiness for the module
 * list, waits for the diagnostics on App.java, checks the first one, and expects a clean shutdown.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.method;
import static com.talmefen.engine.dist.LspClient.params;
import static com.talmefen.engine.dist.LspClient.write;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code snout-engine lsp} on a Maven project, driven over stdio as an editor does. */
class LspTest {

    @TempDir
    Path dir;

    @Test
    void importsTheModulesAndReportsTheCompileError() throws Exception {
        Path project = dir.resolve("shop");
        write(project.resolve("pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>demo</groupId><artifactId>shop</artifactId><version>1.0</version>
                  <packaging>pom</packaging>
                  <properties><maven.compiler.release>17</maven.compiler.release></properties>
                  <modules><module>app</module></modules>
                </project>
                """);
        write(project.resolve("app/pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <parent><groupId>demo</groupId><artifactId>shop</artifactId><version>1.0</version></parent>
                  <artifactId>app</artifactId>
                </project>
                """);
        write(project.resolve("app/src/main/java/demo/App.java"), """
                package demo;

                public class App {
                    int count() { return "three"; }
                }
                """);
        try (LspClient lsp = LspClient.start(project, dir.resolve("cache"))) {
            lsp.initialize(project);
            // A null module marks the readiness of the whole workspace, not of one module.
            lsp.await(m -> "snout/readiness".equals(method(m)) && params(m).get("module").isJsonNull()
                    && "ready".equals(params(m).get("stage").getAsString()), Duration.ofMinutes(3));

            JsonObject readiness = lsp.request("snout/readiness", new JsonObject()).getAsJsonObject("result");
            // Two modules: the parent pom and app.
            assertEquals(2, readiness.getAsJsonArray("modules").size(), readiness.toString());
            for (JsonElement module : readiness.getAsJsonArray("modules")) {
                assertEquals("ready", module.getAsJsonObject().get("stage").getAsString(), readiness.toString());
            }

            // await also returns a publishDiagnostics that arrived before the readiness check.
            JsonObject diagnostics = params(lsp.await(m -> "textDocument/publishDiagnostics".equals(method(m))
                    && params(m).get("uri").getAsString().endsWith("/app/src/main/java/demo/App.java"),
                    LspClient.ANSWER));
            JsonObject problem = diagnostics.getAsJsonArray("diagnostics").get(0).getAsJsonObject();
            // Severity 1 is Error in LSP.
            assertEquals(1, problem.get("severity").getAsInt());
            assertEquals(3, problem.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
            assertTrue(problem.get("message").getAsString().contains("String to int"), problem.toString());

            // Shuts down inside the try, so close only has to kill the process if the engine did
            // not exit.
            assertEquals(0, lsp.shutdown());
        }
    }
}
