package com.talmefen.engine.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.SourceDirectorySet;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;

/**
 * Reads the build's source sets: their roots per language, the tasks that
 * compile them, their outputs and their classpaths.
 *
 * <p>Reading is done in two passes (see {@link #read()}): a first pass over
 * every source set maps each output directory back to its owner, so the second
 * one can name a classpath entry that points into another source set's output.
 */
final class SourceSetReader {

    /** The languages read per source set, see {@link #languageDirs}. */
    static final String[] LANGUAGES = {"java", "scala", "kotlin", "groovy"};

    /**
     * The project whose source sets, tasks and configurations are read; classpaths resolve against
     * this project's configurations only.
     */
    private final Project project;
    private final ClasspathResolver classpaths;
    /**
     * Shared error sink: failures of one source set, classpath or toolchain are recorded here
     * instead of aborting the whole read.
     */
    private final List<String> errors;

    /**
     * Every output directory the build's source sets produce, keyed by path and
     * naming the source set that produces it. Built before any classpath is
     * read, because a classpath can point straight into another source set's
     * output.
     */
    private final Map<String, String> outputOwners = new LinkedHashMap<>();

    SourceSetReader(Project project, ClasspathResolver classpaths, List<String> errors) {
        this.project = project;
        this.classpaths = classpaths;
        this.errors = errors;
    }

    /**
     * The project's source sets: the extension {@code sourceSets}, with a
     * project property of that name as fallback; {@code null} when neither is
     * a source set container.
     */
    static SourceSetContainer sourceSets(Project project) {
        Object container = project.getExtensions().findByName("sourceSets");
        if (!(container instanceof SourceSetContainer)) {
            container = project.findProperty("sourceSets");
        }
        return container instanceof SourceSetContainer ? (SourceSetContainer) container : null;
    }

    /** Reads every source set together, so each one can be named from the others. */
    List<Object> read() {
        List<Object> out = new ArrayList<>();
        SourceSetContainer sets = sourceSets(project);
        if (sets == null) {
            return out;
        }
        // Copied to a list so both passes walk the same source sets in the same order, even if the
        // container changes in between.
        List<SourceSet> resolved = new ArrayList<>(sets);

        // The ownership pass: every output directory mapped to its source set
        // before any classpath is read.
        outputOwners.clear();
        for (SourceSet ss : resolved) {
            for (File dir : ss.getOutput().getClassesDirs().getFiles()) {
                // A directory shared by two source sets is owned by the later one, since put
                // overwrites.
                outputOwners.put(dir.getAbsolutePath(), ss.getName());
            }
            File resources = ss.getOutput().getResourcesDir();
            if (resources != null) {
                outputOwners.put(resources.getAbsolutePath(), ss.getName());
            }
        }

        for (SourceSet ss : resolved) {
            try {
                // One failing source set is reported and skipped; the others are still read, so
                // the result can hold fewer entries than there are source sets.
                out.add(read(ss));
            } catch (Throwable t) {
                errors.add("sourceSet " + ss.getName() + ": " + t);
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------

    private Map<String, Object> read(SourceSet sourceSet) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", sourceSet.getName());

        // Per-language roots and the task that compiles them.
        Map<String, Object> sources = new LinkedHashMap<>();
        Map<String, Object> compile = new LinkedHashMap<>();
        Roots roots = new Roots();
        List<Object> generated = new ArrayList<>();
        Set<String> apPath = new LinkedHashSet<>();

        // The compile tasks are remembered so generators() can start from
        // their dependencies.
        List<Task> compileTasks = new ArrayList<>();
        Set<File> generatedDirs = new LinkedHashSet<>();

        for (String language : LANGUAGES) {
            SourceDirectorySet lang = languageDirs(sourceSet, language);
            if (lang == null) {
                continue;
            }
            // Java uses its own task name getter; other languages derive theirs from the language
            // name, e.g. "scala" gives the source set's Scala compile task.
            String taskName = "java".equals(language)
                    ? sourceSet.getCompileJavaTaskName()
                    : sourceSet.getCompileTaskName(language);
            Task compileTask = project.getTasks().findByName(taskName);

            Map<String, Object> info = directorySet(lang);
            info.put("compileTask", compileTask == null ? null : compileTask.getPath());
            // Without a compile task, or when the task exposes no destination, the directory set's
            // own destination is tried next; both can leave the output unknown.
            File out = compileTask == null ? null : destination(compileTask);
            if (out == null) {
                out = Reflect.file(Reflect.call(lang, "getDestinationDirectory"));
            }
            info.put("outputDir", out == null ? null : out.getAbsolutePath());
            sources.put(language, info);

            // A non-Java language whose filter includes `**/*.java` also
            // compiles Java from the same roots.
            boolean alsoJava = !"java".equals(language)
                    && lang.getFilter().getIncludes().contains("**/*.java");
            for (File root : lang.getSrcDirs()) {
                roots.add(root, "source", language, taskName);
                if (alsoJava) {
                    // The same root is listed once with both languages, because Roots merges
                    // entries by kind and path.
                    roots.add(root, "source", "java", taskName);
                }
            }

            if (compileTask != null) {
                compileTasks.add(compileTask);
                compile.put(language, compileTask(compileTask));

                File generatedSources = generatedSourcesDir(compileTask);
                if (generatedSources != null) {
                    // Kept absolute so generators() can tell annotation processor output apart
                    // from other missing source dirs.
                    generatedDirs.add(generatedSources.getAbsoluteFile());
                    Map<String, Object> g = new LinkedHashMap<>();
                    g.put("dir", generatedSources.getAbsolutePath());
                    g.put("kind", "annotationProcessor");
                    g.put("task", compileTask.getPath());
                    g.put("exists", generatedSources.isDirectory());
                    generated.add(g);
                    // Generated sources are roots too.
                    roots.add(generatedSources, "generated", language, taskName);
                }
                apPath.addAll(annotationProcessorPath(compileTask));
            }
        }

        // Resources are a root set like any other, handled by the source set's
        // resources task.
        SourceDirectorySet resources = sourceSet.getResources();
        Map<String, Object> resourceInfo = directorySet(resources);
        File resourcesOut = sourceSet.getOutput().getResourcesDir();
        resourceInfo.put("outputDir", resourcesOut == null ? null : resourcesOut.getAbsolutePath());
        sources.put("resources", resourceInfo);
        for (File root : resources.getSrcDirs()) {
            // Resource roots are keyed with kind "resource", so a directory that is also a source
            // root shows up as two separate entries.
            roots.add(root, "resource", "resources", sourceSet.getProcessResourcesTaskName());
        }

        entry.put("sources", sources);
        entry.put("javaSourceDirs", Reflect.paths(sourceSet.getAllJava().getSrcDirs()));

        // All roots in one list, each with its kind.
        entry.put("roots", roots.list());
        entry.put("generatedSources", generated);

        Map<String, Object> output = new LinkedHashMap<>();
        output.put("classesDirs", Reflect.paths(sourceSet.getOutput().getClassesDirs().getFiles()));
        output.put("resourcesDir", resourcesOut == null ? null : resourcesOut.getAbsolutePath());
        entry.put("output", output);
        entry.put("compile", compile);
        entry.put("annotationProcessorPath", new ArrayList<>(apPath));

        // Dependencies, read from the source set's configurations by name.
        String compileName = sourceSet.getCompileClasspathConfigurationName();
        String runtimeName = sourceSet.getRuntimeClasspathConfigurationName();

        // Both configurations are resolved before the classpaths are expanded, because classpath()
        // needs the resolver's entries to match files against.
        ClasspathResolver.Result compileResolved = classpaths.resolve(configuration(compileName));
        ClasspathResolver.Result runtimeResolved = classpaths.resolve(configuration(runtimeName));

        Map<String, Object> configurations = new LinkedHashMap<>();
        configurations.put("compileClasspath", compileName);
        configurations.put("runtimeClasspath", runtimeName);
        configurations.put("annotationProcessor", Reflect.string(Reflect.call(
                sourceSet, "getAnnotationProcessorConfigurationName")));
        entry.put("configurations", configurations);

        List<Map<String, Object>> compileEntries = classpath(sourceSet.getCompileClasspath(), compileResolved);
        entry.put("compileClasspath", compileEntries);
        // The tasks that produce missing sources or classpath files.
        entry.put("generators", generators(sourceSet, compileTasks, compileEntries, generatedDirs));
        entry.put("runtimeClasspath", classpath(sourceSet.getRuntimeClasspath(), runtimeResolved));

        List<Object> unresolved = new ArrayList<>();
        unresolved.addAll(compileResolved.unresolved);
        unresolved.addAll(runtimeResolved.unresolved);
        entry.put("unresolved", unresolved);

        // Optional: the dependency graph of each configuration named above.
        if (DependencyGraph.enabled()) {
            Map<String, Object> graphs = new LinkedHashMap<>();
            for (Map.Entry<String, Object> c : configurations.entrySet()) {
                // A configuration name can be null or unknown; configuration() then yields null,
                // and a null graph is left out of the map.
                Map<String, Object> graph = DependencyGraph.read(configuration((String) c.getValue()), errors);
                if (graph != null) {
                    graphs.put(c.getKey(), graph);
                }
            }
            entry.put("dependencyGraph", graphs);
        }
        return entry;
    }

    /**
     * Expands a {@link ClasspathResolver} result back into the classpath's own
     * order. Files the resolver doesn't know are grouped as outputs of the
     * build's own source sets where possible, and listed as plain files
     * otherwise. When the classpath can't be read, the resolver's entries are
     * returned as they are.
     */
    private List<Map<String, Object>> classpath(FileCollection collection, ClasspathResolver.Result resolved) {
        Set<File> files;
        try {
            files = collection.getFiles();
        } catch (Throwable t) {
            errors.add("classpath: " + t);
            // Falls back to the resolver's own order, losing source set output grouping and plain
            // files the resolver doesn't list.
            return resolved.entries;
        }
        Map<String, Map<String, Object>> byFile = new LinkedHashMap<>();
        for (Map<String, Object> entry : resolved.entries) {
            // Project entries cover several files; each file points back to the same entry, so the
            // entry is emitted at its first file's position.
            if ("project".equals(entry.get("kind"))) {
                for (Object file : (List<?>) entry.get("files")) {
                    byFile.put(String.valueOf(file), entry);
                }
            } else {
                byFile.put(String.valueOf(entry.get("file")), entry);
            }
        }

        List<Map<String, Object>> out = new ArrayList<>();
        // An entry matched by several files is added once.
        Set<Map<String, Object>> added = Collections.newSetFromMap(new IdentityHashMap<>());
        // Consecutive own outputs of one source set fold into one
        // `sourceSetOutput` entry.
        Map<String, Object> lastOutput = null;
        for (File file : files) {
            String path = file.getAbsolutePath();
            Map<String, Object> entry = byFile.get(path);
            if (entry != null) {
                if (added.add(entry)) {
                    out.add(entry);
                }
                // Any other entry breaks a run of outputs, so the same source set appearing later
                // starts a new group.
                lastOutput = null;
                continue;
            }
            String owner = outputOwners.get(path);
            if (owner != null) {
                // Example: classes dir of main, resources dir of main, then classes dir of test
                // give two groups, main with two files and test with one.
                if (lastOutput == null || !owner.equals(lastOutput.get("sourceSet"))) {
                    lastOutput = new LinkedHashMap<>();
                    lastOutput.put("kind", "sourceSetOutput");
                    lastOutput.put("sourceSet", owner);
                    lastOutput.put("files", new ArrayList<String>());
                    out.add(lastOutput);
                }
                @SuppressWarnings("unchecked")
                List<String> group = (List<String>) lastOutput.get("files");
                group.add(path);
                continue;
            }
            lastOutput = null;
            Map<String, Object> other = new LinkedHashMap<>();
            other.put("kind", "file");
            other.put("file", path);
            out.add(other);
        }
        return out;
    }

    /**
     * The Gradle paths of the tasks that produce this source set's missing
     * sources, searched up to two levels deep from the compile tasks'
     * dependencies and the source directories' build dependencies.
     */
    private List<String> generators(SourceSet sourceSet, List<Task> compileTasks,
                                    List<Map<String, Object>> compileClasspath, Set<File> generatedDirs) {
        // Missing Java source dirs that are not annotation processor output,
        // and compile classpath files that don't exist.
        List<File> missing = new ArrayList<>();
        try {
            for (File dir : sourceSet.getAllJava().getSrcDirs()) {
                // A missing annotation processor output dir is expected before the first compile
                // and is not something another task should produce.
                if (!dir.isDirectory() && !generatedDirs.contains(dir.getAbsoluteFile())) {
                    missing.add(dir.getAbsoluteFile());
                }
            }
        } catch (Throwable t) {
            errors.add("generators of " + sourceSet.getName() + ": " + t);
        }
        for (Map<String, Object> entry : compileClasspath) {
            Object file = entry.get("file");
            // Only plain files are checked; resolved dependencies and source set outputs are never
            // counted as missing.
            if ("file".equals(entry.get("kind")) && file != null
                    && !new File(String.valueOf(file)).exists()) {
                missing.add(new File(String.valueOf(file)).getAbsoluteFile());
            }
        }
        List<String> out = new ArrayList<>();
        // Nothing missing means no task search, and an empty list.
        if (missing.isEmpty()) {
            return out;
        }

        Set<Task> seen = new LinkedHashSet<>();
        List<Task> frontier = new ArrayList<>();
        for (Task task : compileTasks) {
            frontier.addAll(dependencies(task));
        }
        // The tasks the source directories themselves are built by.
        try {
            Object srcDirs = Reflect.call(sourceSet.getAllJava(), "getSourceDirectories");
            if (srcDirs instanceof FileCollection) {
                frontier.addAll(((FileCollection) srcDirs)
                        .getBuildDependencies().getDependencies(null));
            }
        } catch (Throwable ignored) {
            // No build dependencies to ask; the compile tasks' ones are still searched.
        }
        // At most two levels: the direct dependencies, then their dependencies. A task that makes
        // a missing file stops the descent along that branch.
        for (int depth = 0; depth < 2 && !frontier.isEmpty(); depth++) {
            List<Task> next = new ArrayList<>();
            for (Task task : frontier) {
                // Already visited tasks, the source set's own compiles and other compile or
                // resource tasks are skipped and not searched further.
                if (!seen.add(task) || compileTasks.contains(task) || compilesOrCopies(task)) {
                    continue;
                }
                if (makesAny(task, missing)) {
                    out.add(task.getPath());
                } else {
                    next.addAll(dependencies(task));
                }
            }
            frontier = next;
        }
        return out;
    }

    /**
     * Compile and resource-processing tasks, which are never reported as
     * generators. Kotlin compiles are recognised by their type's name.
     */
    private static boolean compilesOrCopies(Task task) {
        if (Reflect.isInstance(task, "org.gradle.api.tasks.compile.AbstractCompile")
                || Reflect.isInstance(task, "org.gradle.language.jvm.tasks.ProcessResources")) {
            return true;
        }
        String type = Reflect.declaredType(task).getName();
        // Matched by name so no Kotlin plugin type has to be loadable here.
        return type.contains("KotlinCompile") || type.contains("KotlinJvmCompile");
    }

    private Set<? extends Task> dependencies(Task task) {
        try {
            return task.getTaskDependencies().getDependencies(task);
        } catch (Throwable t) {
            // Tasks whose dependencies can't be computed count as having none, which only narrows
            // the search.
            return Collections.emptySet();
        }
    }

    /**
     * Whether a task writes somewhere a missing root could live: inside one,
     * above one, or exactly at one.
     */
    private static boolean makesAny(Task task, List<File> roots) {
        Set<File> outputs;
        try {
            outputs = task.getOutputs().getFiles().getFiles();
        } catch (Throwable t) {
            return false;
        }
        for (File output : outputs) {
            String o = output.getAbsolutePath();
            for (File root : roots) {
                String r = root.getAbsolutePath();
                // The separator suffix keeps a sibling like "gen2" from matching "gen". Example:
                // output "/b/gen" matches root "/b/gen/java" and root "/b".
                if (r.equals(o) || r.startsWith(o + File.separator)
                        || o.startsWith(r + File.separator)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Configuration configuration(String name) {
        // Null or unknown names yield null rather than failing; the resolver and graph reader
        // receive that null.
        return name == null ? null : project.getConfigurations().findByName(name);
    }

    // -------------------------------------------------------------------------

    /**
     * The per-language view of a source set: Java directly, other languages
     * reflectively, so no language plugin has to be on the engine's classpath.
     */
    static SourceDirectorySet languageDirs(SourceSet sourceSet, String language) {
        if ("java".equals(language)) {
            return sourceSet.getJava();
        }
        // A property named after the language.
        Object property = Reflect.property(sourceSet, language);
        if (property instanceof SourceDirectorySet) {
            return (SourceDirectorySet) property;
        }
        // Otherwise a getter named after the language on that property's value.
        String getter = "get" + Character.toUpperCase(language.charAt(0)) + language.substring(1);
        Object found = Reflect.call(property, getter);
        return found instanceof SourceDirectorySet ? (SourceDirectorySet) found : null;
    }

    private static Map<String, Object> directorySet(SourceDirectorySet set) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("srcDirs", Reflect.paths(set.getSrcDirs()));
        out.put("includes", new ArrayList<>(set.getIncludes()));
        out.put("excludes", new ArrayList<>(set.getExcludes()));
        out.put("filter", new ArrayList<>(set.getFilter().getIncludes()));
        return out;
    }

    /** The directory a task writes classes to. */
    private static File destination(Task task) {
        File dir = Reflect.file(Reflect.call(task, "getDestinationDirectory"));
        if (dir == null) {
            // Older task types expose only this getter.
            dir = Reflect.file(Reflect.call(task, "getDestinationDir"));
        }
        return dir;
    }

    /**
     * What a language compile task runs with: its compatibility levels,
     * compiler options and toolchain.
     */
    private Map<String, Object> compileTask(Task task) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("task", task.getPath());
        out.put("type", taskType(task));
        out.put("sourceCompatibility", Reflect.string(Reflect.call(task, "getSourceCompatibility")));
        out.put("targetCompatibility", Reflect.string(Reflect.call(task, "getTargetCompatibility")));

        Object options = Reflect.call(task, "getOptions");
        if (Reflect.isInstance(options, "org.gradle.api.tasks.compile.CompileOptions")) {
            Object release = Reflect.unwrap(Reflect.call(options, "getRelease"));
            out.put("release", release == null ? null : release.toString());
            out.put("encoding", Reflect.string(Reflect.call(options, "getEncoding")));
            // All compiler arguments where available, else the declared ones.
            Object all = Reflect.call(options, "getAllCompilerArgs");
            // The full argument list wins; the declared arguments are used only when it is
            // unavailable.
            out.put("compilerArgs", Reflect.strings(all != null ? all : Reflect.call(options, "getCompilerArgs")));
        }

        // Scala's own compiler parameters.
        Object scala = Reflect.call(task, "getScalaCompileOptions");
        if (scala != null) {
            out.put("scalaParameters", Reflect.strings(Reflect.call(scala, "getAdditionalParameters")));
        }

        // The compiling JDK.
        Object tool = javaToolchain(task);
        if (tool != null) {
            out.put("toolchain", tool);
        }
        return out;
    }

    /** The JDK a task compiles or runs with. */
    private Map<String, Object> javaToolchain(Task task) {
        try {
            Object service = Reflect.unwrap(Reflect.call(task, "getJavaCompiler"));
            if (service == null) {
                // Tasks without a compiler are asked for a launcher; if neither exists, metadata
                // is null and no toolchain is reported.
                service = Reflect.unwrap(Reflect.call(task, "getJavaLauncher"));
            }
            Object metadata = Reflect.call(service, "getMetadata");
            if (metadata == null) {
                return null;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("languageVersion", Reflect.string(Reflect.call(metadata, "getLanguageVersion")));
            out.put("vendor", Reflect.string(Reflect.call(metadata, "getVendor")));
            File home = Reflect.file(Reflect.call(metadata, "getInstallationPath"));
            out.put("javaHome", home == null ? null : home.getAbsolutePath());
            return out;
        } catch (Throwable t) {
            errors.add("toolchain of " + task.getPath() + ": " + t);
            return null;
        }
    }

    /** Where an annotation processor writes sources, read from the compile that runs it. */
    private static File generatedSourcesDir(Task task) {
        Object options = Reflect.call(task, "getOptions");
        File dir = Reflect.file(Reflect.call(options, "getGeneratedSourceOutputDirectory"));
        if (dir == null) {
            // Older compile options name the directory this way.
            dir = Reflect.file(Reflect.call(options, "getAnnotationProcessorGeneratedSourcesDirectory"));
        }
        return dir;
    }

    /** The files on a compile task's annotation processor path. */
    private List<String> annotationProcessorPath(Task task) {
        Object path = Reflect.call(Reflect.call(task, "getOptions"), "getAnnotationProcessorPath");
        if (!(path instanceof FileCollection)) {
            return new ArrayList<>();
        }
        try {
            return Reflect.paths(((FileCollection) path).getFiles());
        } catch (Throwable t) {
            errors.add("annotation processor path of " + task.getPath() + ": " + t);
            return new ArrayList<>();
        }
    }

    /** The name of the task's declared type. */
    static String taskType(Task task) {
        return Reflect.declaredType(task).getName();
    }

    // -------------------------------------------------------------------------

    /**
     * The flat {@code roots} list of a source set: one entry per kind and
     * directory, with the languages it holds and the tasks that use it.
     */
    private static final class Roots {
        /** Keyed by kind and path, in insertion order. */
        private final Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();

        void add(File dir, String kind, String language, String task) {
            String path = dir.getAbsolutePath();
            // Kind is part of the key, so one directory can appear both as a source and as a
            // resource root.
            String key = kind + "|" + path;
            Map<String, Object> root = byKey.get(key);
            if (root == null) {
                root = new LinkedHashMap<>();
                root.put("dir", path);
                root.put("kind", kind);
                root.put("languages", new ArrayList<String>());
                root.put("compiledBy", new ArrayList<String>());
                // Checked once, when the root is first seen.
                root.put("exists", dir.isDirectory());
                byKey.put(key, root);
            }
            addOnce((Collection<String>) root.get("languages"), language);
            addOnce((Collection<String>) root.get("compiledBy"), task);
        }

        private static void addOnce(Collection<String> list, String value) {
            // Null tasks or languages are skipped, and repeats are dropped, keeping first-seen
            // order.
            if (value != null && !list.contains(value)) {
                list.add(value);
            }
        }

        List<Object> list() {
            return new ArrayList<>(byKey.values());
        }
    }
}
