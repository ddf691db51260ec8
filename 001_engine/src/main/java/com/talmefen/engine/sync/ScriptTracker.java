package com.talmefen.engine.sync;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.invocation.Gradle;

/**
 * Lists the Gradle scripts executed in the current invocation, grouped by the
 * project being configured when they ran.
 *
 * Primary source is Gradle's ScriptExecutionListener, registered reflectively
 * because the class is internal API. Secondary source is scanning a build file
 * for script plugin applications.
 *
 * The trackers registry is WeakHashMap-backed, so dead invocations drop out.
 */
final class ScriptTracker {

    /**
     * Tried in order; the first class that loads wins, as the listener moved packages across
     * Gradle versions.
     */
    private static final String[] LISTENER_CLASSES = {
            "org.gradle.internal.scripts.ScriptExecutionListener",
            "org.gradle.groovy.scripts.internal.ScriptExecutionListener"
    };
    /**
     * Weak keys let a finished Gradle invocation, and its tracker, be garbage collected; the
     * synchronized wrapper covers concurrent builds.
     */
    private static final Map<Gradle, ScriptTracker> TRACKERS =
            Collections.synchronizedMap(new WeakHashMap<Gradle, ScriptTracker>());

    private final Set<String> all = new LinkedHashSet<>();
    private final Set<String> beforeProjects = new LinkedHashSet<>();
    private final Map<String, Set<String>> byProject = new LinkedHashMap<>();
    /**
     * Written by beforeProject and afterProject callbacks and read from listener callbacks, so it
     * is volatile.
     */
    private volatile String currentProject;
    private volatile boolean listening;

    /** Registers a tracker for the given invocation and starts listening (best effort). */
    static void install(Gradle gradle) {
        final ScriptTracker tracker = new ScriptTracker();
        // Registered before the listener so of() finds the tracker even if listener registration
        // fails.
        TRACKERS.put(gradle, tracker);
        // False when no listener class loads or registration throws; then only the build-file scan
        // is available.
        tracker.listening = tracker.addListener(gradle);
        gradle.beforeProject(new Action<Project>() {
            @Override
            public void execute(Project project) {
                tracker.currentProject = project.getPath();
            }
        });
        gradle.afterProject(new Action<Project>() {
            @Override
            public void execute(Project project) {
                tracker.currentProject = null;
            }
        });
    }

    static ScriptTracker of(Gradle gradle) {
        return TRACKERS.get(gradle);
    }

    /** True when the listener was registered. */
    boolean isListening() {
        return listening;
    }

    private boolean addListener(Gradle gradle) {
        ClassLoader loader = Gradle.class.getClassLoader();
        for (String name : LISTENER_CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (Throwable notFound) {
                continue;
            }
            try {
                // A dynamic proxy implements the internal interface without compiling against it.
                Object listener = Proxy.newProxyInstance(type.getClassLoader(),
                        new Class<?>[]{type},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                // Object methods must be answered here, or the listener
                                // collections Gradle keeps could not hash or compare the proxy.
                                if (method.getDeclaringClass() == Object.class) {
                                    return objectMethod(proxy, method, args);
                                }
                                if (args != null && args.length > 0) {
                                    // The first argument is taken to be the script source; calls
                                    // with no arguments are ignored.
                                    onScript(args[0]);
                                }
                                return null;
                            }
                        });
                gradle.addListener(listener);
                return true;
            } catch (Throwable registrationFailed) {
                // Registration failure stops the search rather than trying the next class name.
                return false;
            }
        }
        return false;
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                // Identity equality, consistent with the identityHashCode below.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "SnoutScriptTracker";
        }
    }

    private void onScript(Object scriptSource) {
        // ScriptSource.getResource().getFile(), falling back to getFileName();
        // only file-based scripts are recorded.
        File file = Reflect.file(Reflect.call(Reflect.call(scriptSource, "getResource"), "getFile"));
        if (file == null) {
            Object name = Reflect.call(scriptSource, "getFileName");
            if (name != null) {
                file = new File(name.toString());
            }
        }
        // Scripts not backed by an existing local file, such as remote or in-memory ones, are
        // skipped.
        if (file == null || !file.isFile()) {
            return; // not a local file
        }
        String path = file.getAbsolutePath();
        synchronized (this) {
            all.add(path);
            String project = currentProject;
            // Scripts run outside any project's configuration, such as settings or init scripts,
            // land here.
            if (project == null) {
                beforeProjects.add(path); // outside any project's configuration
            } else {
                Set<String> perProject = byProject.get(project);
                if (perProject == null) {
                    perProject = new LinkedHashSet<>();
                    byProject.put(project, perProject);
                }
                perProject.add(path);
            }
        }
    }

    /** Scripts applied while configuring the given project (":app"); empty if it never ran. */
    synchronized List<String> scriptsOf(String projectPath) {
        Set<String> scripts = byProject.get(projectPath);
        // Copies are returned so callers never see later additions or hold the lock.
        return scripts == null ? Collections.<String>emptyList() : new ArrayList<>(scripts);
    }

    /** Scripts executed outside any project's configuration. */
    synchronized List<String> scriptsBeforeProjects() {
        return new ArrayList<>(beforeProjects);
    }

    /** Every script the tracker has seen. */
    synchronized List<String> allScripts() {
        return new ArrayList<>(all);
    }

    /**
     * Approximates a project's applied build logic scripts by scanning its build
     * file for {@code apply(from = "...")}/{@code apply from: "..."} script plugin
     * applications (relative paths resolve against the build file's directory;
     * URLs are kept as-is). Pure text scanning, so it is independent of Gradle
     * internals.
     */
    static List<String> scanBuildFile(File buildFile) {
        List<String> out = new ArrayList<>();
        if (buildFile == null || !buildFile.isFile()) {
            return out;
        }
        String text;
        try {
            // A read failure yields an empty list rather than an error, matching the best-effort
            // nature of the scan.
            text = new String(Files.readAllBytes(buildFile.toPath()), "UTF-8");
        } catch (Exception io) {
            return out;
        }
        Matcher matcher = APPLY_FROM.matcher(text);
        while (matcher.find()) {
            String ref = matcher.group(1);
            // Anything with a scheme separator is kept verbatim and not resolved as a file.
            if (ref.contains("://")) {
                out.add(ref);
                continue;
            }
            File file = new File(ref);
            if (!file.isAbsolute()) {
                file = new File(buildFile.getParentFile(), ref);
            }
            try {
                // Canonical paths collapse ".." segments; on failure the absolute path is used
                // instead.
                out.add(file.getCanonicalPath());
            } catch (Exception canonical) {
                out.add(file.getAbsolutePath());
            }
        }
        return out;
    }

    /**
     * {@code apply(from = "x.gradle")} / {@code apply from: "x.gradle"} where the
     * path argument is a quoted literal without interpolation (optionally wrapped
     * in file(...)).
     */
    private static final Pattern APPLY_FROM = Pattern.compile(
            "apply\\s*\\(?\\s*from\\s*[:=]\\s*(?:file\\(\\s*)?['\"]([^'\"$]+)['\"]");
}
