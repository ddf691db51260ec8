/*
 * Runs SnoutEngine.run with command-line arrays and checks its exit codes, discarding standard
 * output and buffering standard error. One test writes a two-module Maven build under a temporary
 * folder. It syncs that build offline to a JSON file, then walks the model for project paths,
 * source folders and classpath entries. The other test feeds malformed commands and expects exit
 * code 2 with a matching message.
 */
package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnoutEngineTest {

    @TempDir
    Path dir;

    /**
     * One buffer serves every run in a test, so later checks use contains on the accumulated text.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(String... args) {
        // Autoflush makes each error line reach the buffer before the assertions read it.
        return SnoutEngine.run(args, new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true));
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created first so nested paths such as lib/src/main/java can be
        // written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A two-module Maven build: app uses its sibling lib and gson from the local repository. */
    static void mavenBuild(Path root) throws IOException {
        String head = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>";
        // Both modules inherit groupId t and version 1 through this parent, matching the
        // dependency app declares on lib.
        String parent = "<parent><groupId>t</groupId><artifactId>root</artifactId><version>1</version></parent>";
        write(root.resolve("pom.xml"), head + "<groupId>t</groupId><artifactId>root</artifactId><version>1</version>"
                + "<packaging>pom</packaging><properties><maven.compiler.release>17</maven.compiler.release>"
                + "</properties><modules><module>lib</module><module>app</module></modules></project>");
        write(root.resolve("lib/pom.xml"), head + parent + "<artifactId>lib</artifactId></project>");
        write(root.resolve("app/pom.xml"), head + parent + "<artifactId>app</artifactId><dependencies>"
                + "<dependency><groupId>t</groupId><artifactId>lib</artifactId><version>1</version></dependency>"
                + "<dependency><groupId>com.google.code.gson</groupId><artifactId>gson</artifactId>"
                + "<version>2.15.0</version></dependency></dependencies></project>");
        write(root.resolve("lib/src/main/java/lib/Lib.java"), "package lib; public class Lib {}");
        // App refers to lib.Lib, so the app module can only compile with lib on its classpath.
        write(root.resolve("app/src/main/java/app/App.java"),
                "package app; public class App { lib.Lib lib; public static void main(String[] a) {} }");
    }

    @Test
    void syncWritesTheModelOfAMavenBuild() throws IOException {
        Path build = dir.resolve("build");
        mavenBuild(build);
        Path out = dir.resolve("out/model.json");
        // Standard error is the assertion message, so a failed sync shows why.
        assertEquals(0, run("sync", build.toString(), "--offline", "--out", out.toString()), err.toString());

        // The Maven build appears as the first entry of "gradleBuilds".
        JsonObject maven = JsonParser.parseString(Files.readString(out)).getAsJsonObject()
                .getAsJsonArray("gradleBuilds").get(0).getAsJsonObject();
        assertEquals("synced", maven.get("status").getAsString());
        JsonArray projects = maven.getAsJsonArray("builds").get(0).getAsJsonObject().getAsJsonArray("projects");
        // The root is ":" and the modules follow in the order listed in the root pom.
        assertEquals("[\":\",\":lib\",\":app\"]", paths(projects));
        // Index 2 is app; its first source set is the one checked.
        JsonObject main = projects.get(2).getAsJsonObject().getAsJsonArray("sourceSets").get(0).getAsJsonObject();
        assertEquals(build.resolve("app/src/main/java").toString(),
                main.getAsJsonArray("javaSourceDirs").get(0).getAsString());
        String classpath = main.getAsJsonArray("compileClasspath").toString();
        // The sibling module appears as a project path, while gson appears as a jar from the local
        // repository.
        assertTrue(classpath.contains("\"path\":\":lib\""), classpath);
        assertTrue(classpath.contains("gson-2.15.0.jar"), classpath);
    }

    private static String paths(JsonArray projects) {
        JsonArray out = new JsonArray();
        for (JsonElement p : projects) out.add(p.getAsJsonObject().get("path"));
        return out.toString();
    }

    @Test
    void usageErrorsExitWithTwo() {
        String folder = dir.toString();
        assertEquals(2, run("sync", folder, "--nope"));
        // The buffer is still empty before this first run, so startsWith holds.
        assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("unknown option: --nope"));
        // "--out" is the last argument, so it has no value.
        assertEquals(2, run("sync", folder, "--out"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("missing value for --out"));
        assertEquals(2, run("sync", dir.resolve("absent").toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("not a directory"));
        // An unknown command also counts as a usage error.
        assertEquals(2, run("build", folder));
    }
}
