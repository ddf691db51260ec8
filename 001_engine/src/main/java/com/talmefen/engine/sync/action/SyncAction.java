/*
 * Tooling API build action that first records the Gradle version and Java home where it can. It
 * then collects every build reachable from the root and asks each project of each build for its
 * SnoutProjectModel. Each build's JSON payloads and failure messages are gathered into its own
 * SyncResult.Build. A failure for one project is recorded and skipped, so the remaining projects
 * and builds are still fetched.
 */
package com.talmefen.engine.sync.action;

import com.talmefen.engine.sync.model.SnoutProjectModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gradle.tooling.BuildAction;
import org.gradle.tooling.BuildController;
import org.gradle.tooling.model.build.BuildEnvironment;
import org.gradle.tooling.model.gradle.BasicGradleProject;
import org.gradle.tooling.model.gradle.GradleBuild;

/**
 * Walks every build in the composite build and fetches the snout project model from each
 * project.
 */
public final class SyncAction implements BuildAction<SyncResult> {
    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings("deprecation")
    public SyncResult execute(BuildController controller) {
        SyncResult result = new SyncResult();

        // Best-effort environment info; a failure here does not fail the sync.
        try {
            BuildEnvironment env = controller.getModel(BuildEnvironment.class);
            result.gradleVersion = env.getGradle().getGradleVersion();
            result.gradleJavaHome = env.getJava().getJavaHome().getAbsolutePath();
        } catch (RuntimeException ignored) {}

        // The root build is kept so each collected build can later be compared to it by identity
        // when choosing its kind.
        GradleBuild root = controller.getBuildModel();
        Map<String, GradleBuild> builds = new LinkedHashMap<>();
        // Builds are collected before any model is fetched. The LinkedHashMap keeps discovery
        // order, so the root build comes first.
        collect(root, builds);

        for (GradleBuild build : builds.values()) {
            SyncResult.Build out = new SyncResult.Build();
            File rootDir = build.getBuildIdentifier().getRootDir();
            out.rootDir = rootDir.getAbsolutePath();
            out.name = build.getRootProject().getName();
            // Only a non-root build whose root directory is named buildSrc gets "buildSrc". Every
            // other non-root build is "included".
            if (build == root) out.kind = "root";
            else if ("buildSrc".equals(rootDir.getName())) out.kind = "buildSrc";
            else out.kind = "included";

            for (BasicGradleProject project : build.getProjects()) {
                try {
                    // findModel returns null instead of throwing when the model is not available,
                    // so the null case is reported and skipped separately.
                    SnoutProjectModel model = controller.findModel(project, SnoutProjectModel.class);
                    if (model == null) {
                        out.errors.add(project.getPath() + ": no model (is the sync plugin applied?)");
                        continue;
                    }
                    out.projectJson.add(model.getJson());
                } catch (RuntimeException e) {
                    // Recording the failure here lets the loop go on to the build's remaining
                    // projects.
                    out.errors.add(project.getPath() + ": " + describe(e));
                }
            }
            result.builds.add(out);
        }
        return result;
    }

    /** All builds reachable from the root: the root itself, its editable builds, and includes. */
    private static void collect(GradleBuild build, Map<String, GradleBuild> out) {
        // Keyed by absolute root directory, so a build reached both as an editable and as an
        // included build, or reached again through a cycle, is visited only once.
        String key = build.getBuildIdentifier().getRootDir().getAbsolutePath();
        if (out.containsKey(key)) return;
        out.put(key, build);
        List<GradleBuild> children = new ArrayList<>();
        // Each list is read in its own try, so a failure reading one still keeps the other's
        // children.
        try { children.addAll(build.getEditableBuilds()); } catch (RuntimeException ignored) {}
        try { children.addAll(build.getIncludedBuilds()); } catch (RuntimeException ignored) {}
        for (GradleBuild child : children) collect(child, out);
    }

    /**
     * Joins the message of the exception and of each cause. For example, a failure "a" caused by
     * "b" gives "a | caused by: b". A null message shows as "null". The loop stops at a cause that
     * names itself as its own cause.
     */
    private static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
        Throwable c = e.getCause();
        while (c != null && c != c.getCause()) {
            sb.append(" | caused by: ").append(c.getMessage());
            c = c.getCause();
        }
        return sb.toString();
    }
}
