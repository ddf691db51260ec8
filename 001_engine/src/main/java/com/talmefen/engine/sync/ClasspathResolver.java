package com.talmefen.engine.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ArtifactCollection;
import org.gradle.api.artifacts.ArtifactView;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.artifacts.result.ArtifactResult;
import org.gradle.api.artifacts.result.ComponentArtifactsResult;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;
import org.gradle.api.artifacts.result.UnresolvedDependencyResult;
import org.gradle.jvm.JvmLibrary;
import org.gradle.language.base.artifact.SourcesArtifact;

/**
 * Resolves a classpath configuration into classpath entries and explains which
 * requested dependencies Gradle could not resolve.
 *
 * <p>The resolution is lenient: unresolved dependencies are reported in the
 * result instead of failing the whole resolution.
 */
final class ClasspathResolver {

    private final Project project;

    /** Resolved module components by display name, for the sources pass. */
    private final Map<String, ModuleComponentIdentifier> modules = new LinkedHashMap<>();

    /** The module entries (in output order) that may get a sources jar attached. */
    private final List<Map<String, Object>> moduleEntries = new ArrayList<>();

    ClasspathResolver(Project project) {
        this.project = project;
    }

    /** Result of resolving one configuration. */
    static final class Result {
        final List<Map<String, Object>> entries = new ArrayList<>();
        final List<Map<String, Object>> unresolved = new ArrayList<>();
    }

    /**
     * Returns an empty result for a null configuration; entries keep the order of the artifact
     * set, with a project entry placed where its first file appeared.
     */
    Result resolve(Configuration configuration) {
        Result result = new Result();
        if (configuration == null) {
            return result;
        }
        // Only files from the lenient view are listed here; what it skips shows up later through
        // collectUnresolved.
        Set<ResolvedArtifactResult> artifacts = artifacts(configuration);

        // Group project artifacts per build and project path so each project
        // becomes a single entry listing all of its files.
        Map<String, Map<String, Object>> projects = new HashMap<>();
        Set<String> seenFiles = new LinkedHashSet<>();

        for (ResolvedArtifactResult artifact : artifacts) {
            File file = artifact.getFile();
            // The same file can come from more than one variant or component; only its first
            // artifact produces an entry, so a file never appears twice.
            if (!seenFiles.add(file.getAbsolutePath())) {
                continue;
            }
            ComponentIdentifier id = artifact.getId().getComponentIdentifier();

            if (id instanceof ProjectComponentIdentifier) {
                ProjectComponentIdentifier pid = (ProjectComponentIdentifier) id;
                String build = buildPath(pid);
                // The build path is part of the key because an included build can hold a project
                // at the same path as the root build.
                String key = build + "|" + pid.getProjectPath();
                Map<String, Object> entry = projects.get(key);
                if (entry == null) {
                    entry = new LinkedHashMap<>();
                    entry.put("kind", "project");
                    entry.put("build", build);
                    entry.put("path", pid.getProjectPath());
                    entry.put("files", new ArrayList<String>());
                    projects.put(key, entry);
                    // The entry is added to the output only once, on first sight, while later
                    // files of the same project are appended to its shared "files" list.
                    result.entries.add(entry);
                }
                @SuppressWarnings("unchecked")
                List<String> files = (List<String>) entry.get("files");
                files.add(file.getAbsolutePath());
            } else if (id instanceof ModuleComponentIdentifier) {
                ModuleComponentIdentifier mid = (ModuleComponentIdentifier) id;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("kind", "module");
                entry.put("group", mid.getGroup());
                entry.put("name", mid.getModule());
                entry.put("version", mid.getVersion());
                entry.put("file", file.getAbsolutePath());
                result.entries.add(entry);
                // Keyed by display name so attachSources can match the sources result back to this
                // entry; modules and moduleEntries accumulate across calls to resolve on the same
                // instance.
                modules.put(mid.getDisplayName(), mid);
                moduleEntries.add(entry);
            } else {
                // Anything that is neither a project nor a module is a plain file.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("kind", "file");
                entry.put("file", file.getAbsolutePath());
                result.entries.add(entry);
            }
        }

        collectUnresolved(configuration, result);
        return result;
    }

    /**
     * Resolves the configuration's artifacts as a lenient variant view: an
     * unresolved dependency then fails only its own artifact lookup instead of
     * aborting the whole resolution.
     */
    private static Set<ResolvedArtifactResult> artifacts(Configuration configuration) {
        ArtifactView view = configuration.getIncoming().artifactView(new Action<ArtifactView.ViewConfiguration>() {
            @Override
            public void execute(ArtifactView.ViewConfiguration viewConfiguration) {
                viewConfiguration.setLenient(true);
            }
        });
        ArtifactCollection collection = view.getArtifacts();
        return collection.getArtifacts();
    }

    /** Walks Gradle's resolution result to list the dependencies that failed to resolve. */
    private static void collectUnresolved(Configuration configuration, Result result) {
        try {
            for (DependencyResult dependency : configuration.getIncoming().getResolutionResult().getAllDependencies()) {
                if (dependency instanceof UnresolvedDependencyResult) {
                    UnresolvedDependencyResult unresolved = (UnresolvedDependencyResult) dependency;
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("requested", unresolved.getRequested().getDisplayName());
                    Throwable failure = unresolved.getFailure();
                    // Unwinds to the innermost cause, whose message usually names the actual
                    // problem; the self-reference check stops a cause that points at itself from
                    // looping forever.
                    while (failure.getCause() != null && failure.getCause() != failure) {
                        failure = failure.getCause();
                    }
                    // String.valueOf turns a null message into the text "null" so the entry always
                    // has a string reason.
                    entry.put("reason", String.valueOf(failure.getMessage()));
                    result.unresolved.add(entry);
                }
            }
        } catch (RuntimeException e) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("requested", configuration.getName());
            entry.put("reason", String.valueOf(e.getMessage()));
            result.unresolved.add(entry);
        }
    }

    /**
     * Looks up sources jars for the resolved modules and attaches them to their
     * entries; returns how many sources jars were found.
     */
    int attachSources() {
        // Skips the query entirely when resolve has recorded no module components.
        if (modules.isEmpty()) {
            return 0;
        }
        Map<String, File> sources = new HashMap<>();
        Collection<ComponentIdentifier> ids = new ArrayList<>(modules.values());
        Set<ComponentArtifactsResult> components = project.getDependencies()
                .createArtifactResolutionQuery()
                .forComponents(ids)
                .withArtifacts(JvmLibrary.class, SourcesArtifact.class)
                .execute()
                .getResolvedComponents();
        for (ComponentArtifactsResult component : components) {
            for (ArtifactResult artifact : component.getArtifacts(SourcesArtifact.class)) {
                if (artifact instanceof ResolvedArtifactResult) {
                    // Only the first resolved sources artifact of a component is kept; unresolved
                    // sources artifacts are ignored.
                    sources.put(component.getId().getDisplayName(),
                            ((ResolvedArtifactResult) artifact).getFile());
                    break;
                }
            }
        }
        for (Map<String, Object> entry : moduleEntries) {
            // Rebuilds the "group:name:version" form that is expected to match the component
            // display name used as the sources key; an entry whose key differs gets no sources.
            String key = entry.get("group") + ":" + entry.get("name") + ":" + entry.get("version");
            File src = sources.get(key);
            if (src != null) {
                entry.put("sources", src.getAbsolutePath());
            }
        }
        // Counts components with sources found, which can exceed the attached entries if a key
        // does not match.
        return sources.size();
    }

    /** Path of the build a project component belongs to, looked up reflectively; ":" when unknown. */
    private static String buildPath(ProjectComponentIdentifier id) {
        // Reflection is used so a Gradle version lacking getBuild or getBuildPath falls back to
        // getName and then to ":" rather than failing.
        Object build = Reflect.call(id, "getBuild");
        Object path = Reflect.call(build, "getBuildPath");
        if (path == null) {
            path = Reflect.call(build, "getName");
        }
        return path == null ? ":" : path.toString();
    }
}
