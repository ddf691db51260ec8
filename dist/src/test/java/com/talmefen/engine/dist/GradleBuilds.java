/*
 * Writes the files the Gradle tests run against, and checks what the runs leave behind. demo's
 * subprojects resolve from the repository built by repository and from the local Maven repository
 * found through JUnit's own jar, so repository must run first with the same path. wrapper points a
 * build at a Gradle zip. daemonsLeft reads the daemon logs under the engine's cache folder.
 */
package com.talmefen.engine.dist;

import static com.talmefen.engine.dist.LspClient.write;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * The Gradle builds the tests write: a multi-project build with an included build, using the stand-in
 * Gradle distribution, a library from a tiny Maven repository and JUnit from the local one.
 */
final class GradleBuilds {

    private GradleBuilds() {
    }

    /**
     * Writes the build "demo": projects app (an application with JUnit tests, a source generator and a
     * long task), lib, and bad (a compile error that needs the others to be resolved), and the
     * included build incl.
     */
    static void demo(Path build, Path repo) throws IOException {
        wrapper(build);
        write(build.resolve("settings.gradle"), "rootProject.name = 'demo'\ninclude 'app', 'lib', 'bad'\nincludeBuild 'incl'\n");
        // Every subproject gets the java plugin and both repositories as file URIs. The included
        // build incl has no dependencies and gets neither.
        write(build.resolve("build.gradle"), "subprojects {\n    apply plugin: 'java'\n    repositories {\n"
                + "        maven { url '" + repo.toUri() + "' }\n        maven { url '" + localRepository().toUri() + "' }\n    }\n}\n");
        // The %s slots take the JUnit Jupiter and Platform Launcher versions found on this JVM's
        // classpath, so the versions requested are ones the local repository holds. generateIds is
        // passed to srcDir, so compiling main runs it first. sleepy prints before sleeping 300000
        // ms, long enough to be cancelled while running.
        write(build.resolve("app/build.gradle"), """
                apply plugin: 'application'
                application { mainClass = 'app.App' }
                dependencies {
                    implementation project(':lib')
                    implementation 'com.example:greet:1.0-SNAPSHOT'
                    implementation 'org.example:incl:1.0'
                    testImplementation 'org.junit.jupiter:junit-jupiter:%s'
                    testRuntimeOnly 'org.junit.platform:junit-platform-launcher:%s'
                }
                test { useJUnitPlatform() }
                def ids = tasks.register('generateIds') {
                    group = 'generation'
                    def dir = layout.buildDirectory.dir('ids')
                    outputs.dir(dir)
                    doLast { dir.get().file('app/Ids.java').asFile.with { parentFile.mkdirs(); text = 'package app; public class Ids { public static final String ID = "x"; }' } }
                }
                sourceSets.main.java.srcDir(ids)
                tasks.register('sleepy') { doLast { println 'sleeping'; Thread.sleep(300000) } }
                """.formatted(version("org.junit.jupiter.api.Test"), version("org.junit.platform.launcher.Launcher")));
        // The run prints "app says " + "hi x" + 2 + "incl", that is "app says hi x2incl".
        write(build.resolve("app/src/main/java/app/App.java"), "package app;\npublic class App {\n    public static void main(String[] a) {\n"
                + "        System.out.println(\"app says \" + com.example.greet.Greet.hi(Ids.ID) + lib.Lib.two() + incl.Incl.name());\n    }\n}\n");
        write(build.resolve("app/src/test/java/app/AppTest.java"), "package app;\nimport org.junit.jupiter.api.Test;\n"
                + "import static org.junit.jupiter.api.Assertions.assertEquals;\nclass AppTest {\n"
                + "    @Test void two() { assertEquals(2, lib.Lib.two()); }\n    @Test void bad() { assertEquals(1, lib.Lib.two()); }\n}\n");
        write(build.resolve("app/src/test/java/app/more/MoreTest.java"), "package app.more;\nclass MoreTest {\n"
                + "    @org.junit.jupiter.api.Test void fine() { }\n}\n");
        write(build.resolve("lib/src/main/java/lib/Lib.java"), "package lib;\npublic class Lib { public static int two() { return 2; } }\n");
        write(build.resolve("bad/build.gradle"), "dependencies {\n    implementation project(':app'), project(':lib')\n"
                + "    implementation 'com.example:greet:1.0-SNAPSHOT', 'org.example:incl:1.0'\n}\n");
        // Greet.hi returns a String assigned to an int, a type error on the file's third line.
        write(build.resolve("bad/src/main/java/bad/Bad.java"), "package bad;\npublic class Bad {\n"
                + "    int n = com.example.greet.Greet.hi(app.Ids.ID + lib.Lib.two() + incl.Incl.name());\n}\n");
        write(build.resolve("incl/settings.gradle"), "rootProject.name = 'incl'\n");
        // The group and version match org.example:incl:1.0 as app and bad request it, so Gradle
        // substitutes the included build for that dependency.
        write(build.resolve("incl/build.gradle"), "apply plugin: 'java-library'\ngroup = 'org.example'\nversion = '1.0'\n");
        write(build.resolve("incl/src/main/java/incl/Incl.java"), "package incl;\npublic class Incl { public static String name() { return \"incl\"; } }\n");
    }

    /** Points the build's wrapper at the stand-in Gradle distribution. */
    static void wrapper(Path build) throws IOException {
        Path zip = Path.of(System.getProperty("snout.gradle.zip", "../stubs/gradle/target/gradle-8.10-bin.zip"));
        write(build.resolve("gradle/wrapper/gradle-wrapper.properties"), "distributionUrl=" + zip.toAbsolutePath().normalize().toUri() + "\n");
    }

    /**
     * A Maven repository with com.example:greet:1.0-SNAPSHOT (a class Greet) and com.example:extra:1.0,
     * and greet's pom with the given dependencies.
     */
    static void repository(Path repo, String greetDependencies) throws IOException {
        Path src = repo.resolve("src/com/example/greet/Greet.java");
        write(src, "package com.example.greet; public class Greet { public static String hi(String n) { return \"hi \" + n; } }");
        // Greet is compiled for release 17 into a classes folder. A nonzero compiler result stops
        // the setup with an IOException.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", repo.resolve("classes").toString(),
                src.toString()) != 0) {
            throw new IOException("Greet did not compile");
        }
        Path greet = repo.resolve("com/example/greet/1.0-SNAPSHOT/greet-1.0-SNAPSHOT.jar");
        Files.createDirectories(greet.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(greet), new Manifest())) {
            jar.putNextEntry(new ZipEntry("com/example/greet/Greet.class"));
            jar.write(Files.readAllBytes(repo.resolve("classes/com/example/greet/Greet.class")));
        }
        Path extra = repo.resolve("com/example/extra/1.0/extra-1.0.jar");
        Files.createDirectories(extra.getParent());
        // extra is an empty jar with a pom and no dependencies. It is only pulled in once greet's
        // pom names it.
        new JarOutputStream(Files.newOutputStream(extra), new Manifest()).close();
        write(repo.resolve("com/example/extra/1.0/extra-1.0.pom"), pom("extra", "1.0", ""));
        greetDependencies(repo, greetDependencies);
    }

    /**
     * Rewriting only greet's pom changes the snapshot's dependencies between engine runs without
     * rebuilding its jar.
     */
    static void greetDependencies(Path repo, String dependencies) throws IOException {
        write(repo.resolve("com/example/greet/1.0-SNAPSHOT/greet-1.0-SNAPSHOT.pom"), pom("greet", "1.0-SNAPSHOT", dependencies));
    }

    private static String pom(String artifact, String version, String dependencies) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>" + artifact
                + "</artifactId><version>" + version + "</version><dependencies>" + dependencies + "</dependencies></project>";
    }

    /** The local Maven repository this JVM's JUnit jars come from. */
    static Path localRepository() {
        // <repository>/org/junit/jupiter/junit-jupiter-api/<version>/<jar>
        return jar("org.junit.jupiter.api.Test").getParent().getParent().getParent().getParent().getParent().getParent();
    }

    /** The version of the jar that holds a class: its folder's name in the repository. */
    private static String version(String className) {
        // The version is the name of the folder directly above the jar, as in
        // .../junit-jupiter-api/<version>/<jar>.
        return jar(className).getParent().getFileName().toString();
    }

    private static Path jar(String className) {
        try {
            // The code source location is where the class was loaded from. The checked exceptions
            // are rethrown unchecked, since nothing can be built without it.
            return Path.of(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern DAEMON_LOG = Pattern.compile("daemon-(\\d+)\\.out\\.log");

    /**
     * The Gradle daemons still running of those the engine's registries under a cache folder record,
     * after waiting up to the given time for them to stop; any left are ended.
     */
    static List<ProcessHandle> daemonsLeft(Path cache, Duration wait) throws IOException, InterruptedException {
        List<ProcessHandle> daemons;
        if (!Files.isDirectory(cache.resolve("daemons"))) return List.of();
        try (Stream<Path> files = Files.walk(cache.resolve("daemons"))) {
            // Only file names that match the whole pattern count. A pid with no live process
            // yields nothing from ProcessHandle.of, and a live one is kept only if its command
            // line mentions GradleDaemon.
            daemons = files.map(f -> DAEMON_LOG.matcher(f.getFileName().toString())).filter(Matcher::matches)
                    .flatMap(m -> ProcessHandle.of(Long.parseLong(m.group(1))).stream())
                    .filter(p -> p.info().commandLine().orElse("").contains("GradleDaemon")).toList();
        }
        // The loop polls once a second until every daemon has ended or the deadline passes. A zero
        // wait skips it, and a ten-second wait gives about ten checks.
        long end = System.nanoTime() + wait.toNanos();
        while (daemons.stream().anyMatch(ProcessHandle::isAlive) && System.nanoTime() < end) {
            Thread.sleep(1000);
        }
        List<ProcessHandle> left = daemons.stream().filter(ProcessHandle::isAlive).toList();
        // Survivors are killed forcibly but still returned, so a caller expecting an empty list
        // fails without leaving processes behind.
        left.forEach(ProcessHandle::destroyForcibly);
        return left;
    }
}
