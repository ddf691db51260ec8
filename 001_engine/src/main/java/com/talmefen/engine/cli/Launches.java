/*
 * Turns a launch configuration into a ready command and then either returns that command or runs
 * it. resolve asks the language server for the classpath, project and Java executable, then
 * adjusts the classpath from the engine's build model. main registers a run, writes any argument
 * file, starts the process and streams each output line through two pump threads, while a pooled
 * task waits for exit, finishes and unregisters the run, and deletes the argument file. In debug
 * mode the application starts suspended on a free JDWP port, a java-debug session is started, and
 * the caller waits up to 30 seconds for the listening line before a debugReady notification is
 * sent.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Launches an application from a launch configuration: the command is assembled
 * from the {@code vscode.java.resolveClasspath} result and handed to a plain
 * process, with the process output streamed back live.
 */
final class Launches {

    private Launches() {}

    /**
     * File name of the Java launcher, picked from os.name, and joined onto a bin directory when
     * falling back to the module's JDK or the engine's own.
     */
    private static final String JAVA = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")
        ? "java.exe" : "java";

    /** What is needed to start the application. */
    record Resolved(
        String mainClass,
        String projectName,
        String java,
        List<String> classpath,
        List<String> modulepath,
        Path workingDir,
        List<String> jvmArgs,
        List<String> args,
        Map<String, String> env
    ) {}

    /**
     * Starts the application, or only resolves and returns its command. Asking for a
     * debug session makes the application wait for a debugger and starts a java-debug
     * session too, so a debugger can attach before the application runs.
     */
    static JsonObject main(Engine engine, JsonObject config, boolean debug, boolean dryRun)
        throws Exception {

        // Any failure here happens before a run is registered, so there is nothing to clean up
        // yet.
        Resolved r = resolve(engine, config);

        // A dry run starts nothing and writes no file: the command is built with no JDWP port and
        // no argument file, so the paths appear inline as -cp and --module-path values.
        if (dryRun) {
            JsonObject out = new JsonObject();
            out.addProperty("mainClass", r.mainClass());
            out.addProperty("projectName", r.projectName());
            out.addProperty("java", r.java());
            out.add("classpath", array(r.classpath()));
            out.add("modulepath", array(r.modulepath()));
            out.addProperty("workingDir", r.workingDir().toString());
            JsonObject env = new JsonObject();
            r.env().forEach(env::addProperty);
            out.add("env", env);
            out.add("command", array(command(r, null, null)));
            return out;
        }

        // The run's id names the argument file and tags every output line and the final status.
        GradleRuns.Run run = engine.register();

        // Under Java 9+ the paths go into an argument file; otherwise the classpath
        // is passed in CLASSPATH.
        Path argFile = engine.runDir().resolve(run.id + "-" + ProcessHandle.current().pid() + ".args");
        // These are assigned inside the try so that a failure in port lookup, debug-session start,
        // command building or process start can unregister the run.
        int jdwp;
        Integer dapPort;
        List<String> command;
        // Completed with the JDWP port by the output watcher, or with -1 by the exit task. Only
        // the first completion counts, so a late -1 cannot override a port already seen.
        CompletableFuture<Integer> listening = new CompletableFuture<>();
        Process process;
        try {
            // -1 stands for no debugging and makes command leave out the jdwp agent.
            jdwp = debug ? freePort() : -1;
            dapPort = debug ? startDebugSession(engine) : null;
            // command writes the argument file only for Java 9 and later. For an older or
            // unreadable JDK it adds no path options at all, so the file never appears and the
            // check below passes the classpath through CLASSPATH instead.
            command = command(r, jdwp > 0 ? jdwp : null, argFile);

            ProcessBuilder pb = new ProcessBuilder(command).directory(r.workingDir().toFile());
            pb.environment().putAll(r.env());
            // argFile is always set at this point. The existence test is what shows whether
            // command actually wrote a file.
            if (argFile == null || !Files.exists(argFile)) {
                pb.environment().put("CLASSPATH", String.join(File.pathSeparator, r.classpath()));
            }

            process = pb.start();
        } catch (Exception e) {
            // The watcher below is not submitted yet, so a failure here unregisters the run and
            // removes the argument file itself.
            engine.unregister(run);
            // Removes a file that command may already have written before start failed.
            try { Files.deleteIfExists(argFile); } catch (IOException ignored) {}
            throw e;
        }
        run.process = process;
        // Closing stdin gives the application end-of-input at once instead of a pipe that nothing
        // ever writes to.
        process.getOutputStream().close();

        // Runs on both pump threads for every line. jdwpPort gives a positive port only for the
        // agent's listening line, and repeated completions are harmless.
        Consumer<String> watch = line -> {
            int port = GradleRuns.jdwpPort(line);
            if (port > 0) {
                listening.complete(port);
            }
        };

        Thread out = pump(process.getInputStream(), run, engine, "stdout", watch);
        Thread err = pump(process.getErrorStream(), run, engine, "stderr", watch);

        // The exit task joins each pump for up to 5 seconds so trailing output is reported before
        // the run finishes. It then completes listening with -1 so that a debug wait ends early if
        // the process died before listening. A cancelled run is reported as cancelled whatever its
        // exit code; otherwise exit 0 means success and anything else means failed.
        engine.pool().submit(() -> {
            try {
                int exit = process.waitFor();
                out.join(5000); err.join(5000);
                listening.complete(-1);
                GradleRuns.finish(run, engine,
                    run.cancelled ? "cancelled" : exit == 0 ? "success" : "failed",
                    null, exit);
            } catch (InterruptedException e) {
                // On interruption the process is destroyed and finish is not called. The finally
                // block still unregisters the run.
                process.destroy();
            } finally {
                engine.unregister(run);
                if (argFile != null) {
                    try { Files.deleteIfExists(argFile); } catch (IOException ignored) {}
                }
            }
            return null;
        });

        // The command reported here is the one actually started, so it can hold an @file reference
        // instead of the paths.
        JsonObject body = new JsonObject();
        body.addProperty("runId", run.id);
        body.addProperty("pid", process.pid());
        body.addProperty("mainClass", r.mainClass());
        body.addProperty("projectName", r.projectName());
        body.addProperty("java", r.java());
        body.addProperty("workingDir", r.workingDir().toString());
        body.add("command", array(command));

        // With suspend=y the application blocks until a debugger attaches, so the attach arguments
        // must carry the same jdwp port that went into the command.
        if (debug) {
            JsonObject attach = attachArguments(jdwp, r.projectName());
            JsonObject debugInfo = new JsonObject();
            debugInfo.addProperty("dapPort", dapPort);
            debugInfo.add("attach", attach);
            body.add("debug", debugInfo);

            int port;
            try {
                // Blocks the caller for up to 30 seconds. It returns -1 sooner if the process
                // exits before printing the listening line.
                port = listening.get(30, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // No JDWP listening line within the wait.
                port = -1;
            }
            debugInfo.addProperty("listening", port > 0);
            if (port > 0) {
                JsonObject ready = new JsonObject();
                ready.addProperty("runId", run.id);
                ready.addProperty("dapPort", dapPort);
                ready.add("attach", attach);
                // Sent only once the agent is really listening, so a client can attach right away.
                engine.notify("snout/debugReady", ready);
            }
        }

        return body;
    }

    static List<String> command(Resolved r, Integer jdwpPort, Path argFile) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(r.java());
        if (jdwpPort != null) {
            // The agent listens on loopback only.
            command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y"
                + ",address=127.0.0.1:" + jdwpPort);
        }
        command.addAll(r.jvmArgs());
        // javaFeature returns 0 when the JDK's release file cannot be read, which counts as older
        // than 9.
        boolean modern = javaFeature(r.java()) >= 9;
        if (argFile != null && modern) {
            // Each option and its value sit on separate lines, and every value is quoted, so paths
            // with spaces survive.
            StringBuilder text = new StringBuilder();
            if (!r.modulepath().isEmpty()) {
                text.append("--module-path\n")
                    .append(quote(String.join(File.pathSeparator, r.modulepath())))
                    .append('\n');
            }
            text.append("-cp\n")
                .append(quote(String.join(File.pathSeparator, r.classpath())))
                .append('\n');
            // The run directory may not exist yet, and writeString does not create parents.
            Files.createDirectories(argFile.getParent());
            Files.writeString(argFile, text.toString());
            command.add("@" + argFile);
        } else if (argFile == null) {
            if (!r.modulepath().isEmpty()) {
                command.add("--module-path");
                command.add(String.join(File.pathSeparator, r.modulepath()));
            }
            command.add("-cp");
            command.add(String.join(File.pathSeparator, r.classpath()));
        }
        command.add(r.mainClass());
        command.addAll(r.args());
        return command;
    }

    // Argument files take double-quoted values with backslash escapes.
    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example, C:\a"b becomes "C:\\a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The classpath is resolved first, then the project name is settled, then the classpath is
     * adjusted from the model. Only after that are the Java executable and the working directory
     * chosen.
     */
    static Resolved resolve(Engine engine, JsonObject config) throws Exception {
        String mainClass = Engine.string(config, "mainClass");
        if (mainClass == null) {
            throw Engine.RequestError.invalid("the configuration has no main class");
        }
        // A module is looked up only when the configuration names one. Without it, resource
        // insertion, runtime libraries and the module JDK are all skipped.
        Modules.Ref module = Engine.string(config, "module") == null
            ? null : engine.module(Engine.string(config, "module"));

        String projectName = Engine.string(config, "projectName");

        JsonElement paths;
        try {
            paths = engine.executeCommand("vscode.java.resolveClasspath",
                args(mainClass, projectName), 600);
        } catch (Engine.RequestError e) {
            // A configured project name is taken as given, so its error stands. Without one, a
            // project is guessed from resolveMainClass and the request is retried once.
            if (projectName != null) {
                throw e;
            }
            projectName = projectFor(engine, mainClass, module);
            if (projectName == null) {
                throw e;
            }
            paths = engine.executeCommand("vscode.java.resolveClasspath",
                args(mainClass, projectName), 600);
        }

        // The result is a two-element array, modulepath first and classpath second. The classpath
        // is copied into a mutable list because the steps below insert into it and replace it.
        JsonArray both = paths.getAsJsonArray();
        List<String> modulepath = strings(both.get(0));
        List<String> classpath = new ArrayList<>(strings(both.get(1)));

        // Without a configured project name, a classpath entry inside the workspace
        // names its project.
        if (projectName == null) {
            // A null projectName is sent as JSON null to the server, so the name may still be
            // unknown after a successful resolve.
            projectName = projectInWorkspace(engine.workspaceDir(), classpath);
        }
        if (projectName == null) {
            projectName = projectFor(engine, mainClass, module);
        }

        // The order matters: resource directories are inserted first, and useRuntimeLibraries then
        // keeps them as directory entries while it swaps out the libraries.
        insertResources(engine, module, classpath);
        useRuntimeLibraries(module, classpath);

        // The Java executable: the one the language server resolves, else the module's
        // JDK, else the engine's own.
        String javaExe = null;
        try {
            // A JSON null result or a RequestError falls through to the fallbacks. Other
            // exceptions propagate.
            JsonElement exec = engine.executeCommand("vscode.java.resolveJavaExecutable",
                args(mainClass, projectName), 120);
            javaExe = exec.isJsonNull() ? null : exec.getAsString();
        } catch (Engine.RequestError ignored) {
            // Fall back to the module's or the engine's own Java below.
        }
        if (javaExe == null && module != null) {
            String home = moduleJavaHome(engine.model(), module);
            if (home != null) {
                javaExe = Path.of(home, "bin", JAVA).toString();
            }
        }
        if (javaExe == null) {
            javaExe = Path.of(System.getProperty("java.home"), "bin", JAVA).toString();
        }

        String dir = Engine.string(config, "workingDir");
        // An explicit workingDir wins, then the module's project directory, then the engine's own
        // current directory.
        Path workingDir = dir != null        ? Path.of(dir)
                        : module != null     ? module.projectDir()
                                             : Path.of(System.getProperty("user.dir"));

        return new Resolved(mainClass, projectName, javaExe, classpath, modulepath, workingDir,
            GradleRuns.strings(Engine.array(config, "jvmArgs")),
            GradleRuns.strings(Engine.array(config, "args")),
            GradleRuns.env(config));
    }

    // The JDK home the model gives the module, else the one its Gradle build runs with.
    private static String moduleJavaHome(JsonObject model, Modules.Ref module) {
        // The first module whose id matches and whose jdk object has a javaHome wins. Otherwise
        // the build's gradleJavaHome is used, which may itself be null.
        JsonArray modules = Engine.array(model, "modules");
        if (modules != null) {
            for (JsonElement m : modules) {
                JsonObject mod = m.getAsJsonObject();
                if (module.id().equals(Engine.string(mod, "id"))
                    && mod.get("jdk") != null && mod.get("jdk").isJsonObject()) {
                    String home = Engine.string(mod.getAsJsonObject("jdk"), "javaHome");
                    if (home != null) {
                        return home;
                    }
                }
            }
        }
        return Engine.string(module.gradleBuild(), "gradleJavaHome");
    }

    // The project a resolved classpath belongs to: the workspace directory holding the
    // first entry that lies below one.
    static String projectInWorkspace(Path workspace, List<String> classpath) {
        // With workspace /ws, the entry /ws/app/bin/main has 4 name elements, more than 1+1, so it
        // gives app. Entries such as /ws/app or /ws/x.jar have too few elements and are skipped.
        Path root = workspace.toAbsolutePath().normalize();
        for (String entry : classpath) {
            Path p = Path.of(entry).toAbsolutePath().normalize();
            if (p.startsWith(root) && p.getNameCount() > root.getNameCount() + 1) {
                return p.getName(root.getNameCount()).toString();
            }
        }
        return null;
    }

    /**
     * Lists every main class the server knows and collects the projects declaring this one. With a
     * module, the first project whose name equals or ends with the module's project name wins;
     * otherwise the first project found does. Any failure yields null.
     */
    private static String projectFor(Engine engine, String mainClass, Modules.Ref module) {
        try {
            JsonElement found = engine.executeCommand("vscode.java.resolveMainClass", new JsonArray(), 600);
            List<String> projects = new ArrayList<>();
            for (JsonElement e : found.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (mainClass.equals(Engine.string(item, "mainClass")) && Engine.string(item, "projectName") != null) {
                    projects.add(Engine.string(item, "projectName"));
                }
            }
            if (module != null) {
                String name = Engine.string(module.project(), "name");
                for (String p : projects) {
                    if (p.equals(name) || p.endsWith(name)) {
                        return p;
                    }
                }
            }
            return projects.isEmpty() ? null : projects.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inserts the main resource directories of the module and of the projects it
     * depends on right after the leading directory entries of the classpath, leaving
     * out those already on it or not present on disk.
     */
    private static void insertResources(Engine engine, Modules.Ref module, List<String> classpath) {
        // For example, [/p/bin/main, /p/lib.jar] plus the resource directory /p/res becomes
        // [/p/bin/main, /p/res, /p/lib.jar]. The scan stops at the first entry that is not an
        // existing directory.
        if (module == null) {
            return;
        }
        Set<String> dirs = new LinkedHashSet<>();
        // The seen set stops the walk from revisiting a project, which also ends cycles between
        // projects.
        addResources(engine, module, dirs, new LinkedHashSet<>());
        dirs.removeIf(d -> classpath.contains(d) || !Files.isDirectory(Path.of(d)));
        int at = 0;
        while (at < classpath.size() && Files.isDirectory(Path.of(classpath.get(at)))) {
            at++;
        }
        classpath.addAll(at, dirs);
    }

    /**
     * Replaces the libraries on the classpath with those the main source set declares
     * as its runtime classpath. Directory entries that are not among them stay, ahead
     * of the libraries.
     */
    static void useRuntimeLibraries(Modules.Ref module, List<String> classpath) {
        // If several source sets are named main, the last one wins. An empty or missing runtime
        // classpath leaves the list unchanged. For example, [/p/bin, /x.jar, /p/gen] with
        // libraries [/y.jar] becomes [/p/bin, /p/gen, /y.jar]: jars not in the runtime list are
        // dropped.
        if (module == null) {
            return;
        }
        JsonArray runtime = null;
        for (JsonObject set : module.sourceSets()) {
            if ("main".equals(Engine.string(set, "name"))) {
                runtime = Engine.array(set, "runtimeClasspath");
            }
        }
        List<String> libraries = runtimeLibraries(runtime);
        if (libraries.isEmpty()) {
            return;
        }
        List<String> out = new ArrayList<>();
        for (String entry : classpath) {
            if (Files.isDirectory(Path.of(entry)) && !libraries.contains(entry)) {
                out.add(entry);
            }
        }
        out.addAll(libraries);
        classpath.clear();
        classpath.addAll(out);
    }

    /**
     * Keeps the file of each module or file entry once, in the order given. Project entries are
     * left out, since their outputs are directories.
     */
    static List<String> runtimeLibraries(JsonArray runtime) {
        List<String> out = new ArrayList<>();
        if (runtime == null) {
            return out;
        }
        for (JsonElement e : runtime) {
            JsonObject entry = e.getAsJsonObject();
            String kind = Engine.string(entry, "kind");
            String file = Engine.string(entry, "file");
            if (("module".equals(kind) || "file".equals(kind)) && file != null && !out.contains(file)) {
                out.add(file);
            }
        }
        return out;
    }

    /**
     * Adds the resource directories of each main source set, then follows each project entry on
     * its runtime classpath to the matching module. A match has the same build id and Gradle path,
     * and its build is unnamed, root (:), equal to the entry's build, or the module has no
     * included build. Only the first matching module is followed.
     */
    private static void addResources(Engine engine, Modules.Ref module, Set<String> out, Set<String> seen) {
        if (!seen.add(module.id())) {
            return;
        }
        for (JsonObject set : module.sourceSets()) {
            if (!"main".equals(Engine.string(set, "name"))) {
                continue;
            }
            Modules.resourceDirs(set).forEach(d -> out.add(d.toString()));
            JsonArray runtime = Engine.array(set, "runtimeClasspath");
            if (runtime == null) {
                continue;
            }
            for (JsonElement e : runtime) {
                JsonObject entry = e.getAsJsonObject();
                if (!"project".equals(Engine.string(entry, "kind"))) {
                    continue;
                }
                for (Modules.Ref other : Modules.all(engine.model())) {
                    if (other.buildId().equals(module.buildId())
                        && String.valueOf(Engine.string(entry, "path")).equals(other.gradlePath())
                        && (Engine.string(entry, "build") == null || ":".equals(Engine.string(entry, "build"))
                            || Engine.string(entry, "build").equals(other.includedBuild())
                            || other.includedBuild() == null)) {
                        addResources(engine, other, out, seen);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The JDT project name for a module id, derived from the model: the project's
     * name, on collision the build name plus the project path, suffixed until unique.
     * Null when no project with Java sources has that id.
     */
    static String jdtProject(JsonObject model, String moduleId) {
        // Every Java project in the model is named in order, because a name's suffix depends on
        // the names given before it. For example, a second core project at :core in build b
        // becomes b-core, and a third becomes b-core-2. Names are compared in lowercase.
        Set<String> taken = new HashSet<>();
        JsonArray builds = Engine.array(model, "gradleBuilds");
        if (builds == null || moduleId == null) {
            return null;
        }
        for (JsonElement g : builds) {
            JsonObject gradleBuild = g.getAsJsonObject();
            String buildId = Engine.string(gradleBuild, "id");
            JsonArray inner = Engine.array(gradleBuild, "builds");
            for (JsonElement b : inner == null ? new JsonArray() : inner) {
                JsonObject build = b.getAsJsonObject();
                String buildName = Engine.string(build, "name");
                for (JsonElement p : Engine.array(build, "projects")) {
                    JsonObject project = p.getAsJsonObject();
                    boolean hasJava = false;
                    JsonArray sets = Engine.array(project, "sourceSets");
                    for (JsonElement s : sets == null ? new JsonArray() : sets) {
                        JsonArray dirs = Engine.array(s.getAsJsonObject(), "javaSourceDirs");
                        hasJava |= dirs != null && !dirs.isEmpty();
                    }
                    if (!hasJava) {
                        continue;
                    }
                    String path = Engine.string(project, "path");
                    String name = Engine.string(project, "name");
                    // A missing or empty project name becomes project.
                    String candidate = sanitize(name == null || name.isEmpty() ? "project" : name);
                    if (taken.contains(candidate.toLowerCase(Locale.ROOT)) && buildName != null) {
                        // The root path : adds nothing to the build name, while :lib:core adds
                        // -lib-core. Without a build name, a collision goes straight to numeric
                        // suffixes.
                        candidate = sanitize(buildName + (":".equals(path) ? "" : path.replace(':', '-')));
                    }
                    String base = candidate;
                    for (int i = 2; taken.contains(candidate.toLowerCase(Locale.ROOT)); i++) {
                        candidate = base + "-" + i;
                    }
                    taken.add(candidate.toLowerCase(Locale.ROOT));
                    // For example, build id g1 with an included build tools and project path :cli
                    // gives the id g1/tools:cli. The root project of the root build is just g1.
                    String prefix = "root".equals(Engine.string(build, "kind")) ? buildId : buildId + "/" + buildName;
                    String id = ":".equals(path) || path == null ? prefix : prefix + path;
                    // The name is recorded before the id is compared, so the names of projects
                    // that do not match still count against later ones.
                    if (moduleId.equals(id)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static String sanitize(String name) {
        // Each of the characters \ / : * ? " < > | becomes _, and a leading dot also becomes _.
        // For example, .core gives _core and a:b gives a_b.
        String s = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return s.startsWith(".") ? "_" + s.substring(1) : s;
    }

    /**
     * Starts a java-debug session and returns its port. {@code snout.startDebugSession}
     * is tried first, {@code vscode.java.startDebugSession} when that fails.
     */
    static int startDebugSession(Engine engine) throws Exception {
        // Only a RequestError triggers the vscode.java fallback. A null or JSON-null port becomes
        // JSON-RPC internal error -32603.
        JsonElement port;
        try {
            port = engine.executeCommand("snout.startDebugSession", new JsonArray(), 600);
        } catch (Engine.RequestError e) {
            port = engine.executeCommand("vscode.java.startDebugSession", new JsonArray(), 600);
        }
        if (port == null || port.isJsonNull()) {
            throw new Engine.RequestError(-32603,
                "java-debug did not start a debug session; is its bundle loaded?");
        }
        return port.getAsInt();
    }

    /** The arguments for attaching java-debug to the application over JDWP. */
    static JsonObject attachArguments(int port, String projectName) {
        // hostName and port must match the jdwp agent's loopback address and port in command.
        // projectName is added only when it is known.
        JsonObject attach = new JsonObject();
        attach.addProperty("type", "java");
        attach.addProperty("request", "attach");
        attach.addProperty("name", "TalmeFen");
        attach.addProperty("hostName", "127.0.0.1");
        attach.addProperty("port", port);
        attach.addProperty("timeout", 30000);
        if (projectName != null) {
            attach.addProperty("projectName", projectName);
        }
        return attach;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the operating system choose the port. The socket is closed on
        // return, so the jdwp agent can bind the same port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The feature release of the JDK a java executable belongs to, from its {@code release} file. */
    static int javaFeature(String javaExe) {
        // The JDK home is the parent of the executable's bin directory. If it has no release file,
        // the level above is tried, as when java sits in a jre directory inside the JDK.
        Path home = Path.of(javaExe).getParent() == null ? null : Path.of(javaExe).getParent().getParent();
        if (home == null) {
            return 0;
        }
        Path release = home.resolve("release");
        if (!Files.isRegularFile(release)) {
            release = home.getParent() == null ? release : home.getParent().resolve("release");
        }
        try (InputStream in = Files.newInputStream(release)) {
            Properties p = new Properties();
            p.load(in);
            String v = p.getProperty("JAVA_VERSION", "").replace("\"", "");
            // 1.8.0_392 gives 8, 17.0.2 gives 17, and 21+35 gives 21. A missing JAVA_VERSION gives
            // an empty string, whose parse fails, so 0 is returned.
            return v.startsWith("1.") ? Integer.parseInt(v.substring(2, 3))
                                      : Integer.parseInt(v.split("[.+-]")[0]);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Reads UTF-8 lines until the stream ends, passing each line to the watcher and then to the
     * run's output. The thread is a daemon, so it never keeps the engine alive.
     */
    private static Thread pump(InputStream in, GradleRuns.Run run, Engine engine,
                               String stream, Consumer<String> watch) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    watch.accept(line);
                    GradleRuns.output(run, engine, stream, line);
                }
            } catch (IOException ignored) {
                // The stream closed mid-read; waitFor carries the exit code.
            }
        }, "run-" + stream);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * A missing project name is sent as an explicit JSON null, so the server always receives two
     * arguments.
     */
    private static JsonArray args(String mainClass, String projectName) {
        JsonArray a = new JsonArray();
        a.add(mainClass);
        a.add(projectName == null ? JsonNull.INSTANCE : new JsonPrimitive(projectName));
        return a;
    }

    /**
     * A null or non-array element gives an empty list rather than an error.
     */
    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        }
        return out;
    }

    private static JsonArray array(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
}
