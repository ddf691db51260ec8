/*
 * Gathers Spring Boot facts for a project that applies the plugin: the main class as declared on
 * the springBoot extension, the bootJar task and the jar manifest, the bootRun launch settings,
 * and the classes annotated @SpringBootApplication in the main sources. Each getter is reached
 * reflectively through Reflect, so a getter the plugin doesn't have yields null rather than an
 * error. The source scan reuses SourceSetReader's source set lookup and per-language roots, and a
 * failing scan is recorded in the shared errors list while the other facts are still returned.
 */
package com.talmefen.engine.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;

/**
 * Reads the facts of the Spring Boot Gradle plugin, reflectively.
 *
 * <ul>
 *   <li>the main class of the {@code springBoot} extension, {@code bootJar} and the
 *       plain {@code jar}'s manifest;
 *   <li>{@code bootRun}'s main class, args, jvmArgs, working directory and system
 *       properties;
 *   <li>the classes carrying {@code @SpringBootApplication} in the main sources.
 * </ul>
 */
final class SpringBootReader {

    static final String PLUGIN_ID = "org.springframework.boot";

    /**
     * MULTILINE lets ^ match at every line start; the first package line gives the dotted name in
     * group 1, and no semicolon is required, so Kotlin, Scala and Groovy files match too.
     */
    private static final Pattern PACKAGE =
            Pattern.compile("^\\s*package\\s+([\\w.]+)", Pattern.MULTILINE);

    private static final Pattern BOOT_APP =
            Pattern.compile("@SpringBootApplication\\b(?:\\{[^}]*}|[^{])*?\\b(?:class|object)\\s+(\\w+)", Pattern.DOTALL);

    /** A bound on the source files scanned; past it the scan reports what it has. */
    private static final int MAX_FILES = 20_000;

    private SpringBootReader() {
    }

    /** @return the Spring Boot facts of a project, or {@code null} when the plugin is not applied. */
    static Map<String, Object> read(Project project, List<String> errors) {
        // Null, not an empty map, tells the caller the plugin is absent.
        if (!project.getPluginManager().hasPlugin(PLUGIN_ID)) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pluginVersion", pluginVersion(project));

        Object springBoot = project.getExtensions().findByName("springBoot");
        // The mainClass property is tried first; mainClassName is read only when it yields null.
        Object mainClass = Reflect.unwrap(Reflect.property(springBoot, "mainClass"));
        if (mainClass == null) {
            mainClass = Reflect.unwrap(Reflect.property(springBoot, "mainClassName"));
        }
        out.put("mainClass", mainClass == null ? null : mainClass.toString());
        out.put("bootJarMainClass", taskMainClass(project, "bootJar"));
        out.put("jarManifestMainClass", manifestMainClass(project));

        // With no bootRun task the key is still written, holding null.
        Task bootRun = project.getTasks().findByName("bootRun");
        if (bootRun != null) {
            Map<String, Object> run = new LinkedHashMap<>();
            run.put("task", bootRun.getPath());
            run.put("mainClass", taskMainClass(project, "bootRun"));
            run.put("args", Reflect.strings(Reflect.call(bootRun, "getArgs")));
            run.put("jvmArgs", Reflect.strings(Reflect.call(bootRun, "getJvmArgs")));
            File workingDir = Reflect.file(Reflect.call(bootRun, "getWorkingDir"));
            run.put("workingDir", workingDir == null ? null : workingDir.getAbsolutePath());
            Object properties = Reflect.call(bootRun, "getSystemProperties");
            Map<String, Object> sysProps = new LinkedHashMap<>();
            // A non-Map result leaves the map empty; values go through String.valueOf, so a null
            // value becomes the text "null".
            if (properties instanceof Map<?, ?>) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) properties).entrySet()) {
                    sysProps.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            run.put("systemProperties", sysProps);
            out.put("bootRun", run);
        } else {
            out.put("bootRun", null);
        }

        // A failed scan leaves out mainClassCandidates but keeps every other fact.
        try {
            out.put("mainClassCandidates", scanForApplications(project));
        } catch (Throwable t) {
            errors.add("Spring Boot main class scan: " + t);
        }

        return out;
    }

    /** The implementation version of the applied Spring Boot plugin's package, if any. */
    private static String pluginVersion(Project project) {
        for (Plugin<?> plugin : project.getPlugins()) {
            Class<?> type = plugin.getClass();
            // Matching by name prefix also accepts subclasses whose class name extends the
            // plugin's; the first match wins, and a package without an implementation version
            // gives null.
            if (type.getName().startsWith("org.springframework.boot.gradle.plugin.SpringBootPlugin")) {
                Package pkg = type.getPackage();
                return pkg == null ? null : pkg.getImplementationVersion();
            }
        }
        return null;
    }

    private static String taskMainClass(Project project, String taskName) {
        Task task = project.getTasks().findByName(taskName);
        if (task == null) {
            return null;
        }
        // The first of the main class getters the task has.
        Object value = Reflect.call(task, "getMainClass");
        if (value == null) {
            value = Reflect.call(task, "getMainClassName");
        }
        if (value == null) {
            value = Reflect.call(task, "getMain");
        }
        // Unwrapping can throw; that case yields null, like a missing task.
        try {
            Object resolved = Reflect.unwrap(value);
            return resolved == null ? null : resolved.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The {@code Main-Class} attribute of the {@code jar} task's declared manifest. */
    private static String manifestMainClass(Project project) {
        Task jarTask = project.getTasks().findByName("jar");
        Object attributes = Reflect.call(Reflect.call(jarTask, "getManifest"), "getAttributes");
        // The lookup key is exactly "Main-Class"; any other spelling of the attribute is not
        // found.
        if (attributes instanceof Map<?, ?>) {
            Object mainClass = ((Map<?, ?>) attributes).get("Main-Class");
            return mainClass == null ? null : mainClass.toString();
        }
        return null;
    }

    /**
     * Every class carrying {@code @SpringBootApplication} in the main source set's
     * sources, found by a text scan of at most {@link #MAX_FILES} files.
     */
    static List<String> scanForApplications(Project project) throws IOException {
        // A set, so a root listed under several languages is walked once.
        Set<File> roots = new LinkedHashSet<>();
        SourceSetContainer sourceSets = SourceSetReader.sourceSets(project);
        SourceSet main = sourceSets == null ? null : sourceSets.findByName("main");
        if (main == null) {
            return new ArrayList<>();
        }
        for (String language : SourceSetReader.LANGUAGES) {
            SourceDirectorySet dirs = SourceSetReader.languageDirs(main, language);
            if (dirs != null) {
                roots.addAll(dirs.getSrcDirs());
            }
        }

        List<String> out = new ArrayList<>();
        // A one-element array, so the anonymous visitor can update the count across every root.
        int[] visited = {0};
        for (File root : roots) {
            if (!root.isDirectory()) {
                continue;
            }
            Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String name = file.getFileName().toString();
                    // Only these extensions count toward MAX_FILES; other files are passed over.
                    if (!name.endsWith(".java") && !name.endsWith(".kt")
                            && !name.endsWith(".scala") && !name.endsWith(".groovy")) {
                        return FileVisitResult.CONTINUE;
                    }
                    // The count is incremented before the check, so the 20,001st source file stops
                    // the walk. Because the count carries over, each later root stops at its first
                    // source file.
                    if (++visited[0] > MAX_FILES) {
                        return FileVisitResult.TERMINATE;
                    }
                    String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    // A plain substring check skips the regex for most files.
                    if (!source.contains("@SpringBootApplication")) {
                        return FileVisitResult.CONTINUE;
                    }
                    Matcher clazz = BOOT_APP.matcher(source);
                    // Only the first annotated class in a file is taken.
                    if (clazz.find()) {
                        Matcher pkg = PACKAGE.matcher(source);
                        // A file with package com.acme declaring class App gives com.acme.App; a
                        // file without a package line gives just App.
                        String fqcn = pkg.find() ? pkg.group(1) + "." + clazz.group(1) : clazz.group(1);
                        // A name found again in another root is not added twice, and the
                        // first-found order is kept.
                        if (!out.contains(fqcn)) {
                            out.add(fqcn);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return out;
    }
}
