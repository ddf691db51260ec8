/*
 * Builds one map per Gradle Test task in a project, holding the task's name, path, framework
 * label, the classes directories it runs, the source sets that own those directories and, for
 * JUnit Platform options, its tag and engine filters. Before any task is read, a lookup from every
 * source set's classes directory to that source set's name is built, so each task's directories
 * can be matched back to source sets by absolute path. When one task cannot be read, a message
 * goes into the caller's error list and only that task is left out.
 */
package com.talmefen.engine.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.testing.Test;

/**
 * Reads the project's {@code Test} tasks: framework, the source sets whose classes they run,
 * the JUnit Platform tag/engine filters.
 */
final class TestTaskReader {
    private TestTaskReader() {}

    /**
     * Returns one map per readable task. The errors list belongs to the caller and is only
     * appended to.
     */
    static List<Object> read(Project project, List<String> errors) {
        List<Object> out = new ArrayList<>();

        // classesDirs → owning source set.
        Map<String, String> classesDirToSourceSet = new LinkedHashMap<>();
        SourceSetContainer sourceSets = SourceSetReader.sourceSets(project);
        // With no source set container, the lookup stays empty, so every task gets an empty
        // sourceSets list but still lists its directories.
        if (sourceSets != null) {
            for (SourceSet sourceSet : sourceSets) {
                for (File dir : sourceSet.getOutput().getClassesDirs().getFiles()) {
                    // Keyed by absolute path. If two source sets share a directory, the later one
                    // overwrites the earlier and wins.
                    classesDirToSourceSet.put(dir.getAbsolutePath(), sourceSet.getName());
                }
            }
        }

        // The loop runs over a copied list of the tasks, not over the live task container.
        for (Test test : new ArrayList<>(project.getTasks().withType(Test.class))) {
            try {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("name", test.getName());
                t.put("path", test.getPath());
                t.put("framework", framework(test));

                List<String> classesDirs = new ArrayList<>();
                List<String> sourceSetNames = new ArrayList<>();
                Object dirs = Reflect.call(test, "getTestClassesDirs");
                // Anything other than a FileCollection is skipped, leaving both lists empty.
                if (dirs instanceof FileCollection) {
                    for (File dir : ((FileCollection) dirs).getFiles()) {
                        classesDirs.add(dir.getAbsolutePath());
                        String name = classesDirToSourceSet.get(dir.getAbsolutePath());
                        // Each source set name is kept once, in first-seen order. For example, a
                        // set's java and kotlin output dirs yield one "test" entry. Directories
                        // that match no source set still appear in testClassesDirs.
                        if (name != null && !sourceSetNames.contains(name)) sourceSetNames.add(name);
                    }
                }
                t.put("sourceSets", sourceSetNames);
                t.put("testClassesDirs", classesDirs);

                Object options = Reflect.call(test, "getOptions");
                // The match is by class name. Other option types add no "junitPlatform" key at
                // all.
                if (Reflect.isInstance(options, "org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions")) {
                    Map<String, Object> filters = new LinkedHashMap<>();
                    filters.put("includeTags", Reflect.strings(Reflect.call(options, "getIncludeTags")));
                    filters.put("excludeTags", Reflect.strings(Reflect.call(options, "getExcludeTags")));
                    filters.put("includeEngines", Reflect.strings(Reflect.call(options, "getIncludeEngines")));
                    filters.put("excludeEngines", Reflect.strings(Reflect.call(options, "getExcludeEngines")));
                    t.put("junitPlatform", filters);
                }

                out.add(t);
            } catch (Throwable e) {
                errors.add("test task " + test.getPath() + ": " + e);
            }
        }
        return out;
    }

    /**
     * Maps the framework object's class name to a short label by substring match. Null means no
     * framework object. An unrecognised class returns its fully qualified name unchanged.
     */
    static String framework(Test test) {
        Object framework = Reflect.unwrap(Reflect.call(test, "getTestFramework"));
        if (framework == null) return null;
        String name = framework.getClass().getName();
        if (name.contains("JUnitPlatformTestFramework")) return "junit-platform";
        if (name.contains("JUnitTestFramework")) return "junit4";
        if (name.contains("TestNGTestFramework")) return "testng";
        return name;
    }
}
