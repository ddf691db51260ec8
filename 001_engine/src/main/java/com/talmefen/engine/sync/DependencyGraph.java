/*
 * Turns a configuration's resolved dependency graph into plain maps and lists. read runs graph,
 * which first maps each declared dependency to the configuration that declared it and then walks
 * breadth-first from the root. edges records the outgoing edges of one component, and it also
 * gives each newly reached component the next index in a shared node list and queues it. The queue
 * loop then fills in each queued node's "deps". Any Throwable is turned into an entry in the
 * caller's errors list and a null result.
 */
package com.talmefen.engine.sync;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.ProjectDependency;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ComponentSelector;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentSelector;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.artifacts.component.ProjectComponentSelector;
import org.gradle.api.artifacts.result.ComponentSelectionReason;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.gradle.api.artifacts.result.ResolvedDependencyResult;
import org.gradle.api.artifacts.result.UnresolvedDependencyResult;

/**
 * Reads the resolved dependency graph of a configuration, and which
 * configuration declared each dependency.
 *
 * <p>The result is one flat node table referenced by index plus the root's
 * edge list. Edges may carry {@code requested} when the selected version
 * differs from the requested one, and root edges may carry {@code declaredIn}
 * for the configuration that declared the dependency.
 */
final class DependencyGraph {

    /** System property toggle; "false" disables the graph pass. */
    static final String PROPERTY = "snout.sync.dependencyGraphs";

    /** Hard cap on graph nodes per configuration graph. */
    static final int MAX_NODES = 4000;

    private DependencyGraph() {
    }

    /** Whether the graph pass should run at all. */
    static boolean enabled() {
        // Only the exact, case-sensitive value "false" disables the pass; an unset property or
        // "FALSE" leaves it on.
        return !"false".equals(System.getProperty(PROPERTY));
    }

    /**
     * The graph of a configuration, or null when the configuration is null,
     * has no root edges, or reading it failed; failures are added to errors.
     */
    static Map<String, Object> read(Configuration configuration, List<String> errors) {
        if (configuration == null) {
            return null;
        }
        // Catching Throwable rather than Exception means even errors thrown by Gradle or by
        // reflective calls become an errors entry such as "dependency graph of compileClasspath:
        // <exception>".
        try {
            return graph(configuration);
        } catch (Throwable e) {
            errors.add("dependency graph of " + configuration.getName() + ": " + e);
            return null;
        }
    }

    private static Map<String, Object> graph(Configuration configuration) {
        Map<String, String> declaredIn = declarations(configuration);
        ResolvedComponentResult root = configuration.getIncoming().getResolutionResult().getRoot();

        // Keyed by object identity, so two distinct but equal component instances would each get
        // their own node.
        Map<ResolvedComponentResult, Integer> index = new IdentityHashMap<>();
        List<Map<String, Object>> nodes = new ArrayList<>();
        Deque<ResolvedComponentResult> queue = new ArrayDeque<>();

        // The root's edges are read first, so nodes are numbered in breadth-first discovery order
        // starting at 0, and the root itself never gets an index.
        List<Object> roots = edges(root, root, index, nodes, queue, declaredIn);
        while (!queue.isEmpty()) {
            ResolvedComponentResult component = queue.removeFirst();
            // Every queued component was indexed and added to nodes at the moment it was queued,
            // so this lookup always finds its node.
            Map<String, Object> node = nodes.get(index.get(component));
            // Declaration provenance is only recorded on root edges.
            node.put("deps", edges(component, root, index, nodes, queue, null));
        }
        // A node is queued only when an edge to it is added, so empty roots also mean no nodes
        // were built.
        if (roots.isEmpty()) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("roots", roots);
        out.put("nodes", nodes);
        return out;
    }

    private static List<Object> edges(ResolvedComponentResult from, ResolvedComponentResult root,
                                      Map<ResolvedComponentResult, Integer> index,
                                      List<Map<String, Object>> nodes,
                                      Deque<ResolvedComponentResult> queue,
                                      Map<String, String> declaredIn) {
        List<Object> out = new ArrayList<>();
        for (DependencyResult dependency : from.getDependencies()) {
            // Dependency constraints are skipped; when the reflective call gives anything other
            // than Boolean.TRUE, the dependency is kept.
            if (Boolean.TRUE.equals(Reflect.call(dependency, "isConstraint"))) {
                continue;
            }
            Map<String, Object> edge = new LinkedHashMap<>();
            ComponentSelector requested = dependency.getRequested();
            if (dependency instanceof UnresolvedDependencyResult) {
                edge.put("unresolved", requested.getDisplayName());
                Throwable failure = ((UnresolvedDependencyResult) dependency).getFailure();
                // Follows the cause chain to the innermost failure, stopping at a self-referencing
                // cause. A null message becomes the string "null".
                while (failure != null && failure.getCause() != null && failure.getCause() != failure) {
                    failure = failure.getCause();
                }
                edge.put("reason", failure == null ? null : String.valueOf(failure.getMessage()));
            } else if (dependency instanceof ResolvedDependencyResult) {
                ResolvedComponentResult selected = ((ResolvedDependencyResult) dependency).getSelected();
                // Skipping edges back to the root keeps the root out of the node table.
                if (selected == root) {
                    // Edges leading back to the root are dropped.
                    continue;
                }
                Integer to = index.get(selected);
                if (to == null) {
                    // Once 4000 nodes exist, edges to components not yet seen are dropped without
                    // a record. Edges to components that already have an index are still kept.
                    if (nodes.size() >= MAX_NODES) {
                        continue;
                    }
                    // The index is the size before adding, so nodes.get(to) returns this
                    // component's node.
                    to = nodes.size();
                    index.put(selected, to);
                    nodes.add(node(selected));
                    queue.addLast(selected);
                }
                edge.put("to", to);
                if (requested instanceof ModuleComponentSelector
                        && selected.getId() instanceof ModuleComponentIdentifier) {
                    String asked = ((ModuleComponentSelector) requested).getVersion();
                    String got = ((ModuleComponentIdentifier) selected.getId()).getVersion();
                    // Any textual difference is recorded. For example, a request for "1.0" that
                    // resolved to "1.2" gets requested "1.0", and a range string always differs
                    // from the selected version.
                    if (!got.equals(asked)) {
                        edge.put("requested", asked);
                    }
                }
            } else {
                // Dependency results that are neither resolved nor unresolved produce no edge.
                continue;
            }
            // Only the root call passes a map, so edges deeper in the graph never get declaredIn.
            if (declaredIn != null) {
                // The lookup ignores versions, so a declaration for any version of group:name
                // matches.
                String key = key(requested);
                if (key != null && declaredIn.containsKey(key)) {
                    edge.put("declaredIn", declaredIn.get(key));
                }
            }
            out.add(edge);
        }
        return out;
    }

    private static Map<String, Object> node(ResolvedComponentResult component) {
        Map<String, Object> node = new LinkedHashMap<>();
        ComponentIdentifier id = component.getId();
        if (id instanceof ModuleComponentIdentifier) {
            ModuleComponentIdentifier m = (ModuleComponentIdentifier) id;
            node.put("kind", "module");
            node.put("group", m.getGroup());
            node.put("name", m.getModule());
            node.put("version", m.getVersion());
        } else if (id instanceof ProjectComponentIdentifier) {
            ProjectComponentIdentifier p = (ProjectComponentIdentifier) id;
            node.put("kind", "project");
            node.put("build", buildPath(p));
            node.put("path", p.getProjectPath());
        } else {
            node.put("kind", "other");
            node.put("id", id.getDisplayName());
        }
        // The reason is stored only when it is not a plain selection.
        String reason = reason(component.getSelectionReason());
        if (reason != null) {
            node.put("reason", reason);
        }
        return node;
    }

    /**
     * Why the component was selected, or null for a plain selection. The
     * constraint flag is probed reflectively.
     */
    private static String reason(ComponentSelectionReason reason) {
        if (reason == null) {
            return null;
        }
        // The checks run in a fixed order, so a selection that is both a conflict resolution and
        // forced is reported as "conflict".
        if (reason.isConflictResolution()) {
            return "conflict";
        }
        if (reason.isForced()) {
            return "forced";
        }
        if (reason.isSelectedByRule()) {
            return "rule";
        }
        if (Boolean.TRUE.equals(Reflect.call(reason, "isConstrained"))) {
            return "constraint";
        }
        return null;
    }

    /**
     * "group:name" or "project:path" to the declaring configuration's name,
     * the first declaration in the hierarchy winning.
     */
    private static Map<String, String> declarations(Configuration configuration) {
        Map<String, String> out = new LinkedHashMap<>();
        // Configurations are visited in the order getHierarchy returns them. A key already taken
        // by an earlier configuration is not overwritten.
        for (Configuration c : configuration.getHierarchy()) {
            for (Dependency d : c.getDependencies()) {
                String key;
                if (d instanceof ProjectDependency) {
                    // The path is read reflectively, first from the dependency itself and then
                    // from its dependency project. If both give null, no key is made.
                    Object path = Reflect.call(d, "getPath");
                    if (path == null) {
                        path = Reflect.call(Reflect.call(d, "getDependencyProject"), "getPath");
                    }
                    key = path == null ? null : "project:" + path;
                } else {
                    // Dependencies without a group are left out of the map.
                    key = d.getGroup() == null ? null : d.getGroup() + ":" + d.getName();
                }
                if (key != null && !out.containsKey(key)) {
                    out.put(key, c.getName());
                }
            }
        }
        return out;
    }

    /**
     * The key format must match the one built in declarations; a mismatch would silently remove
     * declaredIn from every edge.
     */
    private static String key(ComponentSelector selector) {
        if (selector instanceof ModuleComponentSelector) {
            ModuleComponentSelector m = (ModuleComponentSelector) selector;
            return m.getGroup() + ":" + m.getModule();
        }
        if (selector instanceof ProjectComponentSelector) {
            return "project:" + ((ProjectComponentSelector) selector).getProjectPath();
        }
        return null;
    }

    /**
     * Reads getBuild().getBuildPath() reflectively and falls back to the build's getName. When
     * neither gives a value, it returns ":".
     */
    private static String buildPath(ProjectComponentIdentifier id) {
        Object build = Reflect.call(id, "getBuild");
        Object path = Reflect.call(build, "getBuildPath");
        if (path == null) {
            path = Reflect.call(build, "getName");
        }
        return path == null ? ":" : path.toString();
    }
}
