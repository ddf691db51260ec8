/*
 * Tooling API build action that lists tasks without fetching the snout model. It collects every
 * build reachable from the root in the same way as the sync, skips non-root buildSrc builds, and
 * asks for one GradleProject per build from its root project. It then walks that project tree
 * depth-first into a flat list. Each project's tasks keep their name, path, description, and where
 * readable their group and public flag.
 */
package com.talmefen.engine.sync.action;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gradle.tooling.BuildAction;
import org.gradle.tooling.BuildController;
import org.gradle.tooling.model.GradleProject;
import org.gradle.tooling.model.GradleTask;
import org.gradle.tooling.model.gradle.GradleBuild;

/**
 * Lightweight task discovery without running the full snout sync: lists the tasks of every
 * project in every build of the composite.
 */
public final class TasksAction implements BuildAction<TasksAction.Result> {
    private static final long serialVersionUID = 1L;

    /** Flat result tree. */
    public static final class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        public final List<Build> builds = new ArrayList<>();
    }

    public static final class Build implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        /** Absolute root dir of the build. */
        public String rootDir;
        /** "root" | "included" */
        public String kind;
        /**
         * Flat list in depth-first order, each parent before its children.
         */
        public final List<Project> projects = new ArrayList<>();
        /**
         * At most one message per build, from a failed model fetch.
         */
        public final List<String> errors = new ArrayList<>();
    }

    public static final class Project implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Gradle path, e.g. `:app:child`. */
        public String path;
        public String name;
        public String projectDir;
        public final List<Task> tasks = new ArrayList<>();
    }

    public static final class Task implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        /** Full path, e.g. `:app:build`. */
        public String path;
        /**
         * Stays null when reading the group fails.
         */
        public String group;
        public String description;
        /**
         * Stays false when reading group or visibility fails.
         */
        public boolean isPublic;
    }

    @Override
    public Result execute(BuildController controller) {
        Result result = new Result();
        GradleBuild root = controller.getBuildModel();
        Map<String, GradleBuild> builds = new LinkedHashMap<>();
        collect(root, builds);

        for (GradleBuild build : builds.values()) {
            File rootDir = build.getBuildIdentifier().getRootDir();
            // buildSrc builds other than the root are not listed.
            if (build != root && "buildSrc".equals(rootDir.getName())) continue;

            Build out = new Build();
            out.rootDir = rootDir.getAbsolutePath();
            out.name = build.getRootProject().getName();
            // Builds named buildSrc were already skipped above, so only two kinds remain.
            out.kind = (build == root) ? "root" : "included";

            try {
                // One GradleProject model for the build's root project covers the whole tree
                // through its children.
                GradleProject rootProject = controller.getModel(build.getRootProject(), GradleProject.class);
                addProjects(rootProject, out.projects);
            } catch (RuntimeException e) {
                // Projects added before the failure stay in the list, so a build can carry both
                // partial projects and an error.
                out.errors.add(String.valueOf(e.getMessage()));
            }
            result.builds.add(out);
        }
        return result;
    }

    private static void addProjects(GradleProject project, List<Project> out) {
        Project p = new Project();
        p.path = project.getPath();
        p.name = project.getName();
        // projectDir stays null if the directory cannot be read. The project's tasks are still
        // listed.
        try { p.projectDir = project.getProjectDirectory().getAbsolutePath(); } catch (RuntimeException ignored) {}

        for (GradleTask task : project.getTasks()) {
            Task t = new Task();
            t.name = task.getName();
            t.path = task.getPath();
            t.description = task.getDescription();
            // Both reads share one try. If getGroup throws, isPublic stays false. If isPublic
            // throws, the group already read is kept.
            try {
                t.group = task.getGroup();
                t.isPublic = task.isPublic();
            } catch (RuntimeException ignored) {}
            p.tasks.add(t);
        }
        out.add(p);
        // Recursion adds the parent first, then each child subtree in order, for example :, :app,
        // :app:child, :lib.
        for (GradleProject child : project.getChildren()) addProjects(child, out);
    }

    /**
     * Same collection as in SyncAction. The absolute root directory is the key, so each build is
     * visited once, and a failure reading editable or included builds loses only that list.
     */
    private static void collect(GradleBuild build, Map<String, GradleBuild> out) {
        String key = build.getBuildIdentifier().getRootDir().getAbsolutePath();
        if (out.containsKey(key)) return;
        out.put(key, build);
        List<GradleBuild> children = new ArrayList<>();
        try { children.addAll(build.getEditableBuilds()); } catch (RuntimeException ignored) {}
        try { children.addAll(build.getIncludedBuilds()); } catch (RuntimeException ignored) {}
        for (GradleBuild child : children) collect(child, out);
    }
}
