/*
 * Runs a Gradle build's configuration through the Tooling API with a custom build action and turns
 * the returned SyncResult into a JSON model holding the root directory, the Gradle version, the
 * Java home and one entry per build. Before the action runs, run writes up to two init scripts to
 * a shared temp directory. One puts the sync plugin's class location on the init-script classpath
 * and applies the plugin; the other, written only when a build root is set, redirects each
 * project's build directory. runAction opens a connection through connector and passes arguments
 * that turn off the configuration cache and isolated projects. When GradleSaid can pull a message
 * out of stderr, runAction wraps the failure with it. A buildSrc directory that the main build did
 * not report is synced as a separate build with the same scripts.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmefen.engine.sync.action.SyncAction;
import com.talmefen.engine.sync.action.SyncResult;
import com.talmefen.engine.sync.model.SnoutProjectModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.gradle.tooling.BuildActionExecuter;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

/**
 * Turns a Gradle build into a model — through the Tooling API, without building anything.
 */
public final class Sync {

    /**
     * Written bare after apply plugin: in the generated init script, so Groovy resolves it as a
     * class from the initscript classpath.
     */
    static final String PLUGIN_CLASS = "com.talmefen.engine.sync.SnoutSyncPlugin";

    /**
     * Mutable settings for one sync. Only projectDir is read without a null check; every other
     * field has a null, false, true or empty default.
     */
    public static final class Options {
        public File projectDir;
        /** null = never set JAVA_HOME; the daemon keeps the JVM it was started with. */
        public File javaHome;
        /** null = the default {@code ~/.gradle}. */
        public File gradleUserHome;
        /** null = Gradle's default project cache directory. */
        public File projectCacheDir;
        /** null = whatever the project's wrapper asks for. */
        public String gradleVersion;
        /** Passed to the sync plugin as {@code snout.sync.sources}. */
        public boolean sources = true;
        /**
         * When true, --offline is added to every Gradle invocation, including the buildSrc one.
         */
        public boolean offline;
        /**
         * Receives Gradle's standard output when set, and is also handed to the stderr tail.
         */
        public OutputStream gradleOutput;
        /** Where build outputs go: one directory per project. null = the project tree. */
        public File buildRoot;
        public File bridgeRoot;
        /** null = {@code Daemons.fallbackRegistry()}. */
        public File daemonRegistry;
        public List<JavaHomes.Jdk> jdks = List.of();
    }

    private Sync() {}

    /**
     * Exceptions from the main build's action propagate to the caller; only a failure of the
     * separate buildSrc sync is caught and turned into an entry.
     */
    public static JsonObject run(Options options) throws IOException {
        long start = System.nanoTime();
        // Canonicalizing resolves relative paths and links, so the model's rootDir matches the
        // directory the connector uses.
        File projectDir = options.projectDir.getCanonicalFile();
        List<Path> initScript = new ArrayList<>();
        // The plugin script is always present; the build-directory script is added only when a
        // build root is given.
        initScript.add(writeInitScript(pluginClasspath()));
        if (options.buildRoot != null) initScript.add(buildDirInitScript(options.buildRoot));
        SyncResult result = runAction(
            projectDir, options, initScript, options.projectCacheDir);
        JsonObject model = new JsonObject();
        model.addProperty("modelVersion", 1);
        model.addProperty("rootDir", projectDir.getAbsolutePath());
        model.addProperty("gradleVersion", result.gradleVersion);
        model.addProperty("gradleJavaHome", result.gradleJavaHome);
        JsonArray builds = new JsonArray();
        boolean haveBuildSrc = false;
        for (SyncResult.Build build : result.builds) {
            builds.add(toJson(build));
            // Any build of kind buildSrc in the main result counts, and it suppresses the separate
            // sync below.
            haveBuildSrc |= "buildSrc".equals(build.kind);
        }
        // When the main build reported no buildSrc, sync an existing buildSrc directory
        // as a build of its own; a failure there becomes an entry with the error.
        File buildSrc = new File(projectDir, "buildSrc");
        if (!haveBuildSrc && buildSrc.isDirectory()) {
            // A cache subdirectory keeps buildSrc's project cache apart from the main build's;
            // with no cache dir set, Gradle's default is left in place.
            File cache = options.projectCacheDir == null ? null
                : new File(options.projectCacheDir, "buildSrc");
            try {
                SyncResult extra = runAction(buildSrc, options, initScript, cache);
                for (SyncResult.Build build : extra.builds) {
                    // The separate sync reports buildSrc as an ordinary build, so its kind is
                    // overwritten.
                    build.kind = "buildSrc";
                    builds.add(toJson(build));
                }
            } catch (RuntimeException e) {
                // The failure entry has the same keys as toJson output, with an empty project
                // list, so readers handle both alike.
                JsonObject failed = new JsonObject();
                failed.addProperty("kind", "buildSrc");
                failed.addProperty("rootDir", buildSrc.getAbsolutePath());
                failed.add("projects", new JsonArray());
                JsonArray errors = new JsonArray();
                errors.add(SnoutEngine.describe(e));
                failed.add("errors", errors);
                builds.add(failed);
            }
        }
        model.add("builds", builds);
        // Nanoseconds divided by 1_000_000 give milliseconds; for example, 2_500_000_000 ns
        // becomes 2500.
        model.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000L);
        return model;
    }

    /**
     * An explicit registry wins, and the fallback is used otherwise. When both are null, the
     * connector's daemon settings are left untouched.
     */
    static GradleConnector connector(File dir, Options options) {
        GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(dir);
        if (options.gradleUserHome != null) connector.useGradleUserHomeDir(options.gradleUserHome);
        if (options.gradleVersion != null) connector.useGradleVersion(options.gradleVersion);
        File registry = options.daemonRegistry != null
            ? options.daemonRegistry : Daemons.fallbackRegistry();
        if (registry != null) Daemons.configure(connector, registry);
        return connector;
    }

    /** Keeps the configuration cache and isolated projects off for sync. */
    static final List<String> NO_CONFIGURATION_CACHE = List.of(
        "-Dorg.gradle.configuration-cache=false",
        "-Dorg.gradle.unsafe.configuration-cache=false",
        "-Dorg.gradle.isolated-projects=false",
        "-Dorg.gradle.unsafe.isolated-projects=false");

    /** The Gradle arguments for a sync: init scripts, project cache dir and offline mode. */
    static List<String> arguments(List<Path> initScripts, File projectCacheDir, Options options) {
        // The constant list is immutable, so a fresh copy is made here; callers such as runAction
        // append to it.
        List<String> args = new ArrayList<>(NO_CONFIGURATION_CACHE);
        for (Path script : initScripts) {
            // Each script becomes its own --init-script pair, in list order.
            args.add("--init-script"); args.add(script.toAbsolutePath().toString());
        }
        if (projectCacheDir != null) {
            args.add("--project-cache-dir"); args.add(projectCacheDir.getAbsolutePath());
        }
        if (options.offline) args.add("--offline");
        return args;
    }

    private static SyncResult runAction(File dir, Options options, List<Path> initScripts,
                                        File projectCacheDir) {
        // try-with-resources closes the connection even when the action throws.
        try (ProjectConnection connection = connector(dir, options).connect()) {
            List<String> args = arguments(initScripts, projectCacheDir, options);
            // The flag travels as a system property, for example -Dsnout.sync.sources=false when
            // sources are off.
            args.add("-Dsnout.sync.sources=" + options.sources);
            BuildActionExecuter<SyncResult> action = connection.action(new SyncAction())
                .withArguments(args);
            if (options.javaHome != null) action.setJavaHome(options.javaHome);
            if (options.gradleOutput != null) action.setStandardOutput(options.gradleOutput);
            // stderr always goes to the tail, even when no output stream is set, so its text is
            // there to build an error message.
            GradleSaid.Tail stderr = new GradleSaid.Tail(options.gradleOutput);
            action.setStandardError(stderr);
            try {
                return action.run();
            } catch (RuntimeException e) {
                String said = GradleSaid.whatWentWrong(stderr.text());
                // When whatWentWrong returns null, the original exception is rethrown unchanged;
                // otherwise it becomes the cause of a GradleSaid.
                throw said == null ? e : new GradleSaid(said, e);
            }
        }
    }

    /**
     * Each project arrives as JSON text and is parsed back into a tree, so the model embeds
     * objects rather than quoted strings.
     */
    private static JsonObject toJson(SyncResult.Build build) {
        JsonObject out = new JsonObject();
        out.addProperty("name", build.name);
        out.addProperty("kind", build.kind);
        out.addProperty("rootDir", build.rootDir);
        JsonArray projects = new JsonArray();
        for (String json : build.projectJson) projects.add(JsonParser.parseString(json));
        out.add("projects", projects);
        JsonArray errors = new JsonArray();
        build.errors.forEach(errors::add);
        out.add("errors", errors);
        return out;
    }

    /** Where the sync plugin's classes live in this JVM: a jar or a class directory. */
    static File pluginClasspath() {
        try {
            // The code-source location of the model class is the jar or directory it was loaded
            // from, and that location is what the init script's classpath gets.
            return new File(SnoutProjectModel.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("cannot locate the sync plugin", e);
        }
    }

    /**
     * Puts the plugin's location on the {@code initscript} classpath and applies the
     * plugin class directly.
     */
    static Path writeInitScript(File pluginClasspath) throws IOException {
        // The path goes through groovyString so backslashes and quotes in it survive inside the
        // Groovy literal.
        String text = "// Generated by snout-engine sync.\n"
            + "initscript {\n"
            + "    dependencies {\n"
            + "        classpath files(" + groovyString(pluginClasspath.getAbsolutePath()) + ")\n"
            + "    }\n"
            + "}\n"
            + "apply plugin: " + PLUGIN_CLASS + "\n";
        return writeScript("snout-sync-init", text);
    }

    /** Runs on every project of the build it is injected into, so every project's outputs
     *  are redirected without authoring a line of build script. */
    static Path buildDirInitScript(File buildRoot) throws IOException {
        // Each project's directory is its name with every character other than letters, digits,
        // dot, underscore and hyphen turned into an underscore, followed by a hyphen and the first
        // 12 hex digits of the SHA-256 of its absolute path. Two projects with the same name
        // therefore still get distinct directories. The layout API is tried first; on any
        // Throwable, the older buildDir property is set instead.
        String text = "// Generated by snout-engine: keeps build outputs out of the project directory.\n"
            + "def snoutBuildRoot = new File(" + groovyString(buildRoot.getAbsolutePath()) + ")\n"
            + "gradle.allprojects { p ->\n"
            + "    def digest = java.security.MessageDigest.getInstance('SHA-256')\n"
            + "    def key = digest.digest(p.projectDir.absolutePath.getBytes('UTF-8')).encodeHex().toString().substring(0, 12)\n"
            + "    def dir = new File(snoutBuildRoot, p.name.replaceAll(/[^A-Za-z0-9._-]/, '_') + '-' + key)\n"
            + "    try {\n"
            + "        p.layout.buildDirectory.set(dir)\n"
            + "    } catch (Throwable ignored) {\n"
            + "        p.buildDir = dir\n"
            + "    }\n"
            + "}\n";
        return writeScript("snout-build-dirs", text);
    }

    /** Content-addressed and shared: the same text always gets the same file. */
    static Path writeScript(String prefix, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Every run shares one fixed snout-engine folder under the JVM temp directory.
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "snout-engine");
        Files.createDirectories(dir);
        // Sixteen hex digits of the text's SHA-256 name the file, so a changed plugin path or
        // build root yields a new script and unchanged text reuses the old one.
        Path script = dir.resolve(prefix + "-" + sha256(bytes).substring(0, 16) + ".gradle");
        // Two runs may both find no file; each writes its own temp file, and the later move
        // replaces the earlier with identical bytes.
        if (!Files.exists(script)) {
            // A concurrent run must never read a torn file: write aside, then move.
            Path temp = Files.createTempFile(dir, prefix, ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, script,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        return script;
    }

    static String sha256(byte[] bytes) {
        try {
            // HexFormat gives two lowercase digits per byte, so the 32 digest bytes become 64
            // characters.
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String groovyString(String s) {
        // Backslashes are doubled before quotes are escaped, because the reverse order would also
        // double the backslash added before each quote. For example, a'b becomes 'a\'b'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
