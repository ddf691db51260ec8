/*
 * Produces the per-project sync model that a tooling client asks for: the builder answers only for
 * the SnoutProjectModel name and serializes an ordered map of project facts to JSON. build fills
 * that map section by section, and each section runs through section, which turns any thrown
 * failure into a null value plus an entry in a shared errors list. Readers that receive that list
 * can also add their own non-fatal problems to it. The root project also gets build-wide data,
 * including resync triggers. Those triggers merge scripts recorded by the ScriptTracker installed
 * for the same Gradle instance with paths found by scanning build files and checking fixed
 * locations.
 */
package com.talmefen.engine.sync;

import com.talmefen.engine.sync.model.SnoutProjectModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.initialization.IncludedBuild;
import org.gradle.api.invocation.Gradle;
import org.gradle.tooling.provider.model.ToolingModelBuilder;
import org.gradle.util.GradleVersion;

/**
 * Builds {@link SnoutProjectModel} for a project. The model carries the resolved
 * project shape as a JSON string ({@link DefaultSnoutProjectModel}).
 *
 * Each section is produced by its own {@link Section}, so one failing section
 * degrades to {@code null} + the {@code errors} list instead of breaking the whole
 * project model.
 *
 * Resync triggers come from ScriptTracker (listener, when available) plus
 * build-file scanning.
 */
public final class ProjectModelBuilder implements ToolingModelBuilder {

    /** Wire-format version of the emitted model. */
    public static final int MODEL_VERSION = 1;

    /** System property ({@code -Dsnout.sync.sources=false}) to turn source-jar attachment off. */
    public static final String SOURCES_PROPERTY = "snout.sync.sources";

    @Override
    public boolean canBuild(String modelName) {
        // Compares against the model interface's fully qualified class name, so a request made
        // with any other name is left to other builders.
        return SnoutProjectModel.class.getName().equals(modelName);
    }

    @Override
    public Object buildAll(String modelName, Project project) {
        // modelName is not consulted again, since canBuild has already restricted requests to the
        // one model this builder emits.
        return new DefaultSnoutProjectModel(project.getPath(), Json.write(build(project)));
    }

    /**
     * Keys are put into a LinkedHashMap, so the JSON keeps this insertion order. errors is shared
     * with every section and with the readers handed to them.
     */
    static Map<String, Object> build(Project project) {
        long startNanos = System.nanoTime();
        List<String> errors = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("modelVersion", MODEL_VERSION);
        out.put("path", project.getPath());
        out.put("name", project.getName());
        out.put("projectDir", project.getProjectDir().getAbsolutePath());
        // Reported as null when the build file path does not point to an existing regular file,
        // for example a project with no build script.
        out.put("buildFile", project.getBuildFile().isFile()
                ? project.getBuildFile().getAbsolutePath() : null);
        out.put("buildDir", buildDir(project));
        // `group`/`version` are Object-typed; the model carries them as strings.
        out.put("group", String.valueOf(project.getGroup()));
        // String.valueOf turns a null group or version into the text "null" rather than a JSON
        // null.
        out.put("version", String.valueOf(project.getVersion()));
        out.put("description", project.getDescription());

        // `build` is a build-global section — only the root project's model
        // carries it.
        if (project == project.getRootProject()) {
            // Identity comparison with the root project, so subprojects omit the build key
            // entirely instead of carrying it as null.
            section(out, errors, "build", () -> buildInfo(project));
        }

        section(out, errors, "plugins", () -> plugins(project));
        section(out, errors, "appliedScripts", () -> appliedScripts(project));
        section(out, errors, "java", () -> java(project));

        // The same resolver instance serves the sourceSets section and the later source-jar
        // attachment.
        ClasspathResolver classpaths = new ClasspathResolver(project);
        section(out, errors, "sourceSets", () -> new SourceSetReader(project, classpaths, errors).read());
        // Only the exact string "false" disables attachment. An unset property or any other value,
        // such as "FALSE", leaves it on.
        if (!"false".equals(System.getProperty(SOURCES_PROPERTY))) {
            section(out, errors, "sourceJarsFound", classpaths::attachSources);
        }
        section(out, errors, "testTasks", () -> TestTaskReader.read(project, errors));
        section(out, errors, "springBoot", () -> SpringBootReader.read(project, errors));
        section(out, errors, "application", () -> application(project));

        // Added after every section has run, so it holds failures caught by section plus anything
        // the readers appended themselves.
        out.put("errors", errors);
        // Integer division truncates. For example, 2,499,999 ns elapsed is reported as 2 ms.
        out.put("buildMillis", (System.nanoTime() - startNanos) / 1_000_000L);
        return out;
    }

    private static void section(
            Map<String, Object> out,
            List<String> errors,
            String key,
            Section section) {
        // Catching Throwable means Errors such as NoClassDefFoundError also become a null section
        // rather than failing the whole model.
        try {
            out.put(key, section.read());
        } catch (Throwable error) {
            out.put(key, null);
            // Each entry is the section key, then ": ", then the throwable's toString, for example
            // "java: java.lang.IllegalStateException: msg".
            errors.add(key + ": " + error);
        }
    }

    /** Prefers layout.buildDirectory, falling back to project.getBuildDir(). */
    private static String buildDir(Project project) {
        File dir = Reflect.file(Reflect.call(Reflect.call(project, "getLayout"), "getBuildDirectory"));
        // Reached when the layout-based lookup yields no file. The older getBuildDir accessor is
        // then tried.
        if (dir == null) {
            dir = Reflect.file(Reflect.call(project, "getBuildDir"));
        }
        return dir == null ? null : dir.getAbsolutePath();
    }

    private static Map<String, Object> buildInfo(Project root) {
        Gradle gradle = root.getGradle();
        Map<String, Object> out = new LinkedHashMap<>();
        File rootDir = root.getRootDir();
        out.put("rootDir", rootDir.getAbsolutePath());
        out.put("gradleVersion", GradleVersion.current().getVersion());

        // The JVM that runs this Gradle daemon.
        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("javaHome", System.getProperty("java.home"));
        jvm.put("javaVersion", System.getProperty("java.version"));
        out.put("gradleJvm", jvm);

        // settings.gradle is checked before settings.gradle.kts, so if both exist only the Groovy
        // file is reported.
        out.put("settingsFile", existing(
                new File(rootDir, "settings.gradle"),
                new File(rootDir, "settings.gradle.kts")));

        List<Object> included = new ArrayList<>();
        for (IncludedBuild build : gradle.getIncludedBuilds()) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("name", build.getName());
            b.put("projectDir", build.getProjectDir().getAbsolutePath());
            included.add(b);
        }
        out.put("includedBuilds", included);

        File buildSrc = new File(rootDir, "buildSrc");
        out.put("buildSrc", buildSrc.isDirectory() ? buildSrc.getAbsolutePath() : null);

        // Change triggers: tracked scripts, the settings file, every project's
        // build file and gradle.properties, scripts applied from build files,
        // the version catalog + wrapper, and buildSrc (as a directory prefix).
        Set<String> triggers = new LinkedHashSet<>();
        // Null when no tracker was installed for this Gradle instance. The build-file scanning
        // below still runs in that case.
        ScriptTracker tracker = ScriptTracker.of(gradle);
        if (tracker != null) {
            // The sync init script is plumbing, not project configuration.
            for (String script : tracker.allScripts()) {
                // Only the file name prefix is tested, so any tracked script whose name starts
                // with snout-sync-init is dropped, whatever its directory.
                if (!isInitScript(script)) {
                    triggers.add(script);
                }
            }
        }
        // Reuses the path just stored under settingsFile rather than probing both names again.
        addIfExists(triggers, out.get("settingsFile") == null
                ? null : new File((String) out.get("settingsFile")));
        for (Project p : root.getAllprojects()) {
            addIfExists(triggers, p.getBuildFile());
            addIfExists(triggers, new File(p.getProjectDir(), "gradle.properties"));
            // Scan every build file regardless of the listener's presence.
            for (String script : ScriptTracker.scanBuildFile(p.getBuildFile())) {
                triggers.add(script);
            }
        }
        addIfExists(triggers, new File(rootDir, "gradle/libs.versions.toml"));
        addIfExists(triggers, new File(rootDir, "gradle/wrapper/gradle-wrapper.properties"));
        if (buildSrc.isDirectory()) {
            // The trailing separator marks this entry as a directory prefix, unlike the other
            // triggers, which are file paths.
            triggers.add(buildSrc.getAbsolutePath() + File.separator);
        }
        out.put("resyncTriggers", new ArrayList<>(triggers));
        // Reports "listener" only when a tracker exists and its listener registration succeeded.
        // Otherwise the triggers came from scanning alone.
        out.put("scriptTracking", tracker != null && tracker.isListening() ? "listener" : "buildFileScan");
        return out;
    }

    /** Matches the "snout-sync-init*" init script. */
    private static boolean isInitScript(String path) {
        return new File(path).getName().startsWith("snout-sync-init");
    }

    private static String existing(File... candidates) {
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }

    private static void addIfExists(Collection<String> out, File file) {
        if (file != null && file.isFile()) {
            out.add(file.getAbsolutePath());
        }
    }

    private static List<Object> plugins(Project project) {
        List<Object> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Iterates over a copied list rather than the live plugin container.
        for (Plugin<?> plugin : new ArrayList<Plugin>(project.getPlugins())) {
            Class<?> type = Reflect.declaredType(plugin);
            // Set.add returns false for a repeated class name, so only the first plugin of each
            // declared type is listed.
            if (!seen.add(type.getName())) {
                continue;
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", pluginId(project, type));
            p.put("class", type.getName());
            out.add(p);
        }
        return out;
    }

    /** PluginManager.findPluginIdForClass may return an Optional or the id itself. */
    private static String pluginId(Project project, Class<?> type) {
        // The result is handled below as either an Optional or the id object itself.
        Object id = Reflect.call(project.getPluginManager(),
                "findPluginIdForClass", Class.class, type);
        if (id instanceof Optional) {
            id = ((Optional<?>) id).orElse(null);
        }
        if (id == null) {
            return null;
        }
        Object text = Reflect.call(id, "getId");
        // Uses the id object's getId result when there is one, and falls back to toString when it
        // yields null.
        return text == null ? id.toString() : text.toString();
    }

    private static Map<String, Object> appliedScripts(Project project) {
        Map<String, Object> out = new LinkedHashMap<>();
        ScriptTracker tracker = ScriptTracker.of(project.getGradle());
        String buildFile = project.getBuildFile().getAbsolutePath();
        List<String> scripts = new ArrayList<>();
        String source;
        // The listener path is chosen only if it recorded at least one script for this project
        // path. An empty result falls through to the scan.
        if (tracker != null && tracker.isListening() && !tracker.scriptsOf(project.getPath()).isEmpty()) {
            source = "listener";
            for (String script : tracker.scriptsOf(project.getPath())) {
                if (!script.equals(buildFile)) { // the build file itself is reported separately
                    scripts.add(script);
                }
            }
        } else {
            // Listener absent or it fired nothing for this project:
            // heuristic scan of `apply from:` lines instead.
            source = "buildFileScan";
            // The scan returns only apply-from references, so the build file itself cannot appear
            // here. URL references are included as written.
            scripts.addAll(ScriptTracker.scanBuildFile(project.getBuildFile()));
        }
        out.put("scripts", scripts);
        out.put("source", source);
        return out;
    }

    /** Returns null for non-application modules. */
    private static Map<String, Object> application(Project project) {
        // Modules without the application plugin yield null, which the section stores as a null
        // value rather than an error.
        if (!project.getPluginManager().hasPlugin("application")) {
            return null;
        }
        Object extension = project.getExtensions().findByName("application");
        Object mainClass = Reflect.unwrap(Reflect.property(extension, "mainClass"));
        if (mainClass == null) {
            // Falls back to the project-level mainClassName property when the extension gives no
            // main class.
            mainClass = Reflect.unwrap(project.findProperty("mainClassName"));
        }
        Object module = Reflect.unwrap(Reflect.property(extension, "mainModule"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mainClass", mainClass == null ? null : mainClass.toString());
        out.put("mainModule", module == null ? null : module.toString());
        out.put("applicationName", Reflect.string(Reflect.property(extension, "applicationName")));
        out.put("jvmArgs", Reflect.strings(Reflect.property(extension, "applicationDefaultJvmArgs")));
        Task run = project.getTasks().findByName("run");
        out.put("runTask", run == null ? null : run.getPath());
        return out;
    }

    private static Map<String, Object> java(Project project) {
        Object extension = project.getExtensions().findByName("java");
        // A project with neither a java extension nor a sourceCompatibility property is treated as
        // non-Java and yields null.
        if (extension == null && project.findProperty("sourceCompatibility") == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Object source = Reflect.call(extension, "getSourceCompatibility");
        Object target = Reflect.call(extension, "getTargetCompatibility");
        // Both values are replaced together, so a target read from the extension is discarded
        // whenever the source is missing.
        if (source == null) { // fall back to the project properties
            source = project.findProperty("sourceCompatibility");
            target = project.findProperty("targetCompatibility");
        }
        out.put("sourceCompatibility", Reflect.string(source));
        out.put("targetCompatibility", Reflect.string(target));

        Object toolchain = Reflect.call(extension, "getToolchain");
        Map<String, Object> spec = null;
        if (toolchain != null) {
            // A toolchain spec is emitted only when a language version is set. Otherwise toolchain
            // is null even if a vendor or implementation is configured.
            Object languageVersion = Reflect.unwrap(Reflect.call(toolchain, "getLanguageVersion"));
            if (languageVersion != null) {
                spec = new LinkedHashMap<>();
                spec.put("languageVersion", languageVersion.toString());
                spec.put("vendor", Reflect.string(Reflect.call(toolchain, "getVendor")));
                spec.put("implementation", Reflect.string(Reflect.call(toolchain, "getImplementation")));
            }
        }
        out.put("toolchain", spec);
        return out;
    }

    /** A section producer; thrown failures degrade to a populated {@code errors} entry. */
    interface Section {
        /**
         * Declared to throw Exception so producers can propagate checked exceptions, which section
         * then records.
         */
        Object read() throws Exception;
    }
}
