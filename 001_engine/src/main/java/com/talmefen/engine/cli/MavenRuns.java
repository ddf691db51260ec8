package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a Maven build and streams its results.
 *
 * <p>Maven's output is reported in the shape the Gradle runs use: {@code snout/taskProgress} events from
 * plugin-execution lines, and test events from the bundled listener or from surefire's XML reports.
 */
final class MavenRuns {

  /** One Maven invocation, built by the engine from the request and the session. */
  static final class Invocation {
    ProjectSync.Plan plan;
    /** The selected module, or null for a root run. */
    Modules.Ref module;
    /** Every project in the reactor, used to find the sibling modules a module depends on. */
    List<Modules.Ref> reactor = List.of();
    final List<String> goals = new ArrayList<>();
    final List<String> args = new ArrayList<>();
    final List<String> profiles = new ArrayList<>();
    final Map<String, String> env = new LinkedHashMap<>();
    boolean offline;
    boolean skipTests;
    /** A surefire {@code -Dtest} expression, or null for all tests. */
    String testFilter;
    /** Stream structured test events through the bundled listener. */
    boolean tests;
    /** Suspend the debugged JVM for a debugger on this port; 0 disables it. */
    int debugPort;
    /** {@code boot} debugs the application under {@code spring-boot:run}. */
    String debugKind;
    /** Sees every output line. */
    Consumer<String> lineHook;
    /** Where the workspace state file is written; a temp directory when null. */
    Path runDir;
  }

  static final Pattern MOJO = Pattern.compile("--- ([\\w.-]+):([\\w.-]+):([\\w.-]+) \\(([^)]*)\\) @ ([\\w.-]+) ---");
  static final Pattern REACTOR_FAILED = Pattern.compile("^\\[ERROR] Failed to execute goal (.*)$");

  private MavenRuns() {}

  /**
   * Builds the commands for a run.
   *
   * <p>When the selected module depends on sibling modules and m2e's workspace reader is available, two Maven
   * invocations run rather than one:
   *
   * <ol>
   * <li>{@code mvn -pl producers compile} (or {@code test-compile} when the module uses their test classes).</li>
   * <li>{@code mvn -pl module ...}, with {@code m2e.workspace.state} resolving
   * the producers to their output directories.</li>
   * </ol>
   *
   * <p>Without the workspace reader, a module with sibling dependencies runs as one {@code -am} invocation.
   */
  static List<List<String>> commands(Invocation inv, PrintStream progress) throws IOException {
    List<List<String>> out = new ArrayList<>();
    List<String> upstream = inv.module == null ? List.of() : upstream(inv.module, inv.reactor);
    // A module whose path is ":" is the root project, so it runs without -pl like a root run.
    boolean single = inv.module != null && !":".equals(inv.module.gradlePath());
    File m2e = m2eWorkspaceJar();
    // The two-invocation form needs all three: a non-root module, at least one sibling producer
    // and the m2e jar; otherwise the -am fallback or a plain run is used.
    boolean workspace = single && !upstream.isEmpty() && m2e != null;

    if (workspace) {
      // Compile the producers first.
      List<String> first = base(inv, progress);
      first.add("-pl");
      first.add(String.join(",", upstream));
      // The producers' test classes are compiled only when the selected module uses them.
      first.add(upstreamTests(inv.module) ? "test-compile" : "compile");
      out.add(first);
    }

    List<String> run = base(inv, progress);
    if (single) {
      run.add("-pl");
      run.add(inv.module.gradlePath());
      // Without the workspace reader, -am makes Maven build the producers in the same reactor so
      // their classes resolve.
      if (!upstream.isEmpty() && !workspace) run.add("-am");
    }
    if (workspace) {
      // The state file must be written before the command runs, because Maven reads it at startup
      // to map producer coordinates to output directories.
      Path state = workspaceState(inv);
      run.add("-Dmaven.ext.class.path=" + m2e.getAbsolutePath());
      run.add("-Dm2e.workspace.state=" + state);
    }
    if (inv.skipTests) run.add("-DskipTests");
    if (inv.tests) {
      File listener = listenerJar();
      if (listener != null) run.add("-Dmaven.test.additionalClasspath=" + listener.getAbsolutePath());
      // Keep full stack traces in reported failures.
      run.add("-DtrimStackTrace=false");
    }
    if (inv.testFilter != null) {
      run.add("-Dtest=" + inv.testFilter);
      // A filter that matches nothing must not be reported as a failure.
      run.add("-Dsurefire.failIfNoSpecifiedTests=false");
      run.add("-DfailIfNoTests=false");
    }
    if (inv.debugPort > 0) {
      // Binds only to the loopback address and suspends until a debugger attaches, so the build
      // waits at this point until one connects.
      String agent = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + inv.debugPort;
      if ("boot".equals(inv.debugKind)) run.add("-Dspring-boot.run.jvmArguments=" + agent);
      else {
        // A single fork, so the debugger attaches to one test JVM.
        run.add("-Dmaven.surefire.debug=" + agent);
        run.add("-DforkCount=1");
      }
    }
    run.addAll(inv.goals);
    run.addAll(inv.args);
    out.add(run);
    return out;
  }

  /** A Maven invocation with everything except the goals. */
  static List<String> base(Invocation inv, PrintStream progress) throws IOException {
    File root = inv.plan.rootDir();
    MavenEnv env = MavenEnv.load(inv.offline || inv.plan.options().offline);
    List<String> c = new ArrayList<>(MavenHome.command(root, progress));
    c.add("-B");
    // Versions below 3.6 get no -ntp; an unparseable version is treated as recent, so -ntp is
    // added.
    if (atLeast(MavenHome.wrapperVersion(root), 3, 6)) c.add("-ntp");
    c.add("-f");
    c.add(new File(root, "pom.xml").getAbsolutePath());
    // Plain text, because the engine parses the lines.
    c.add("-Dstyle.color=never");
    c.add("-Dmaven.repo.local=" + env.localRepository);
    File settings = env.userSettingsFile();
    if (settings != null) { c.add("-s"); c.add(settings.getAbsolutePath()); }
    if (env.offline) c.add("-o");
    // Configured profiles and the ones given for this run.
    Set<String> profiles = new LinkedHashSet<>();
    if (inv.plan.mavenOptions() != null) profiles.addAll(inv.plan.mavenOptions().profiles);
    profiles.addAll(inv.profiles);
    if (!profiles.isEmpty()) { c.add("-P"); c.add(String.join(",", profiles)); }
    return c;
  }

  static boolean atLeast(String version, int major, int minor) {
    // String.valueOf turns a null version into "null", which does not match, so null counts as
    // recent. Only the first major.minor pair found is used, e.g. "3.9.6" gives 3 and 9.
    Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(String.valueOf(version));
    if (!m.find()) return true;   // unknown: assume a recent version
    int a = Integer.parseInt(m.group(1));
    int b = Integer.parseInt(m.group(2));
    // Example: atLeast("3.6.0", 3, 6) and atLeast("4.0", 3, 6) are true; atLeast("3.5.4", 3, 6) is
    // false.
    return a > major || (a == major && b >= minor);
  }

  /**
   * The reactor projects that a module depends on, direct and transitive.
   */
  static List<String> upstream(Modules.Ref module, List<Modules.Ref> reactor) {
    Set<String> out = new LinkedHashSet<>();
    collect(module, reactor, out, new LinkedHashSet<>());
    // The module is removed in case a cycle in the classpath data led back to it.
    out.remove(module.gradlePath());
    return new ArrayList<>(out);
  }

  private static void collect(Modules.Ref module, List<Modules.Ref> reactor,
                               Set<String> out, Set<String> seen) {
    // The seen set stops the recursion on a cycle and visits each module at most once.
    if (!seen.add(module.gradlePath())) return;
    for (JsonObject set : module.sourceSets())
      for (String cp : List.of("compileClasspath", "runtimeClasspath")) {
        JsonArray entries = Engine.array(set, cp);
        if (entries == null) continue;
        for (JsonElement e : entries) {
          JsonObject entry = e.getAsJsonObject();
          if (!"project".equals(Engine.string(entry, "kind"))) continue;
          String path = Engine.string(entry, "path");
          for (Modules.Ref other : reactor) {
            // Only projects of the same build match, because the same path can exist in several
            // included builds.
            if (!other.buildId().equals(module.buildId()) || !path.equals(other.gradlePath())) continue;
            // A path already collected is not walked again, which also keeps the result order as
            // first found.
            if (out.contains(path)) continue;
            out.add(path);
            collect(other, reactor, out, seen);
          }
        }
      }
  }

  /** Whether anything in the selected module needs a producer's test classes. */
  private static boolean upstreamTests(Modules.Ref module) {
    for (JsonObject set : module.sourceSets()) {
      JsonArray entries = Engine.array(set, "compileClasspath");
      if (entries == null) continue;
      for (JsonElement e : entries) {
        JsonObject entry = e.getAsJsonObject();
        if (!"project".equals(Engine.string(entry, "kind"))) continue;
        // A project entry whose files include a test-classes directory means the module compiles
        // against the producer's test output.
        for (String f : GradleRuns.strings(Engine.array(entry, "files")))
          if (f.endsWith("test-classes")) return true;
      }
    }
    return false;
  }

  /**
   * Writes the reactor's artifact locations for m2e's workspace reader.
   */
  private static Path workspaceState(Invocation inv) throws IOException {
    Properties state = new Properties();
    for (Modules.Ref m : inv.reactor) {
      // Modules of other builds are skipped, since the workspace reader resolves only the selected
      // build's coordinates.
      if (!m.buildId().equals(inv.module.buildId())) continue;   // only the selected module's build
      JsonObject maven = Engine.object(m.project(), "maven");
      String g = Engine.string(maven, "groupId");
      String a = Engine.string(maven, "artifactId");
      String v = Engine.string(maven, "version");
      // Modules without full Maven coordinates cannot be resolved by coordinate, so they are left
      // out.
      if (g == null || a == null || v == null) continue;
      // Keys follow groupId:artifactId:type:classifier:version with an empty classifier, e.g.
      // g:a:pom::1.0 maps to the build file.
      state.setProperty(g + ":" + a + ":pom::" + v, Engine.string(m.project(), "buildFile"));
      for (JsonObject set : m.sourceSets()) {
        JsonArray classes = Engine.array(Engine.object(set, "output"), "classesDirs");
        if (classes == null || classes.isEmpty()) continue;
        // Only the first classes directory is recorded when a source set has several.
        String dir = classes.get(0).getAsString();
        if ("main".equals(Engine.string(set, "name"))) state.setProperty(g + ":" + a + ":jar::" + v, dir);
        else {
          // Test classes, as both the tests-classifier jar and the test-jar type.
          state.setProperty(g + ":" + a + ":jar:tests:" + v, dir);
          state.setProperty(g + ":" + a + ":test-jar:tests:" + v, dir);
        }
      }
    }
    // Without a runDir each call makes a new temp directory; the file name is keyed by the root so
    // runs of different roots do not overwrite each other.
    Path dir = inv.runDir != null ? inv.runDir : Files.createTempDirectory("snout-maven");
    Files.createDirectories(dir);
    Path file = dir.resolve("maven-workspace-" + ProjectSync.key(inv.plan.rootDir()) + ".properties");
    try (OutputStream out = Files.newOutputStream(file)) {
      state.store(out, "The reactor's modules, for m2e's workspace reader (written by snout-engine)");
    }
    return file;
  }

  /**
   * The jar holding m2e's workspace reader, or null when none is found.
   *
   * <p>The system property {@code snout.m2eWorkspace} names it directly; otherwise the copy in the
   * installed language server's plugins is used.
   */
  static File m2eWorkspaceJar() {
    String given = System.getProperty("snout.m2eWorkspace");
    // An explicit property wins even when it names no file; in that case null is returned and the
    // installed copy is not consulted.
    if (given != null) return new File(given).isFile() ? new File(given) : null;
    try {
      File[] jars = new File(Lsp.installed("jdtls"), "plugins")
          .listFiles((d, n) -> n.startsWith("org.eclipse.m2e.workspace.cli_") && n.endsWith(".jar"));
      // When several versions are installed, whichever the directory listing returns first is
      // used.
      return jars == null || jars.length == 0 ? null : jars[0];
    } catch (RuntimeException e) {
      // No language server is installed.
      return null;
    }
  }

  /** The bundled test listener jar, or null when it is missing. */
  static File listenerJar() {
    String given = System.getProperty("snout.junitListener");
    if (given != null) return new File(given).isFile() ? new File(given) : null;
    try {
      File jar = new File(Lsp.installed("maven"), "snout-junit-listener.jar");
      return jar.isFile() ? jar : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Runs the commands, streaming their output, and returns the outcome. */
  static JsonObject execute(Invocation inv, GradleRuns.Run run, GradleRuns.Client client) {
    BuildProblems problems = new BuildProblems();
    long started = System.currentTimeMillis();
    AtomicInteger events = new AtomicInteger();
    String outcome = "success";
    String error = null;
    Integer exit = null;
    ServerSocket server = null;
    List<Thread> readers = new ArrayList<>();
    Progress progress = new Progress(run, client);
    try {
      PrintStream note = new PrintStream(new LineOutput(line ->
          GradleRuns.output(run, client, "stdout", line)), true, StandardCharsets.UTF_8);
      List<List<String>> commands = commands(inv, note);

      if (inv.tests) {
        // Port 0 picks a free port; the listener learns it through SNOUT_TEST_EVENTS.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket s = server;
        // The accept loop runs on a daemon thread so a blocked accept cannot keep the engine
        // alive; closing the server in finally ends it.
        Thread accept = new Thread(() -> accept(s, run, client, events, readers),
            "maven-test-events");
        accept.setDaemon(true);
        accept.start();
      }

      for (List<String> command : commands) {
        // Cancellation is checked between commands, so a cancelled run does not start the second
        // invocation.
        if (run.cancelled) { outcome = "cancelled"; break; }
        GradleRuns.output(run, client, "stdout", "> " + display(command));
        ProcessBuilder builder = new ProcessBuilder(command)
            .directory(inv.module != null ? inv.module.projectDir().toFile() : inv.plan.rootDir());
        Map<String, String> env = builder.environment();
        if (inv.plan.options().javaHome != null)
          env.put("JAVA_HOME", inv.plan.options().javaHome.getAbsolutePath());
        // Pass the engine's user home on to Maven, unless the Maven options already set one.
        String home = MavenEnv.userHome().toString();
        // MAVEN_OPTS is extended only when the user home differs from this JVM's and the Maven
        // options do not already set user.home, so an explicit setting is never overridden.
        if (!home.equals(System.getProperty("user.home")) && MavenEnv.optsProperty("user.home") == null) {
          String opts = env.getOrDefault("MAVEN_OPTS", "");
          env.put("MAVEN_OPTS", (opts + " -Duser.home=" + home).trim());
        }
        // The request's environment goes in last, so it overrides JAVA_HOME and MAVEN_OPTS set
        // above.
        env.putAll(inv.env);
        if (server != null) env.put("SNOUT_TEST_EVENTS", "127.0.0.1:" + server.getLocalPort());
        Process process = builder.start();
        run.process = process;
        // Closing stdin makes any prompt in the build see end of input rather than waiting.
        process.getOutputStream().close();

        Thread out = pump(process.getInputStream(), line -> line(inv, run, client, "stdout", line, problems, progress));
        Thread err = pump(process.getErrorStream(), line -> line(inv, run, client, "stderr", line, problems, progress));
        exit = process.waitFor();
        // The output readers get a bounded wait, so a child process holding the pipes open cannot
        // hang the run.
        out.join(5000);
        err.join(5000);
        // Closes the last mojo's progress event with the process's result.
        progress.end(exit == 0);
        // A non-zero exit stops the remaining commands; a cancelled run reports cancelled rather
        // than failed.
        if (exit != 0) { outcome = run.cancelled ? "cancelled" : "failed"; break; }
      }
    } catch (IOException e) {
      outcome = run.cancelled ? "cancelled" : "failed";
      error = SnoutEngine.describe(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      outcome = "cancelled";
    } finally {
      if (server != null)
        try {
          // The readers are joined on a copy of the list, because the accept thread can still add
          // to it.
          for (Thread t : new ArrayList<>(readers)) t.join(2000);
        } catch (InterruptedException e2) {
          // The interrupt is kept for the caller, and the server is still closed below.
          Thread.currentThread().interrupt();
        } finally {
          try { server.close(); } catch (IOException e2) { }
        }
    }

    // Without any listener events, fall back to surefire's XML reports.
    if (inv.tests && events.get() == 0) reports(inv, run, client, started);

    JsonObject p = new JsonObject();
    p.addProperty("runId", run.id);
    // The LinkedHashSet drops duplicate problems and keeps their first order.
    p.add("problems", BuildProblems.toJson(new ArrayList<>(new LinkedHashSet<>(problems.finish()))));
    client.notify("snout/buildProblems", p);
    return GradleRuns.finish(run, client, outcome, error, exit);
  }

  /**
   * The command as shown to the user, without the flags the engine generates.
   *
   * <p>The executable name is normalised to {@code mvn} or {@code ./mvnw}.
   */
  static String display(List<String> command) {
    List<String> shown = new ArrayList<>();
    for (String c : command) {
      if (c.startsWith("-Dmaven.repo.local=")) continue;
      if (c.startsWith("-Dmaven.ext.class.path=")) continue;
      if (c.startsWith("-Dm2e.workspace.state=")) continue;
      if (c.startsWith("-Dmaven.test.additionalClasspath=")) continue;
      if (c.equals("-Dstyle.color=never")) continue;
      // Arguments containing spaces are quoted so the shown line can be pasted into a shell.
      shown.add(c.contains(" ") ? "'" + c + "'" : c);
    }
    if (!shown.isEmpty()) {
      String first = shown.get(0);
      // Any path to the executable is replaced, so the shown command does not depend on where
      // Maven was found.
      shown.set(0, first.endsWith("mvnw") ? "./mvnw" : "mvn");
    }
    return String.join(" ", shown);
  }

  /**
   * Reads the bundled listener's events, one reader thread per connection.
   *
   * <p>Each reader is tracked so {@code execute} can wait for it before the run finishes.
   */
  private static void accept(ServerSocket server, GradleRuns.Run run, GradleRuns.Client client, AtomicInteger events, List<Thread> readers) {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        Thread t = new Thread(() -> {
          try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
              StandardCharsets.UTF_8))) {
            // Each line from the listener is one test event; the counter tells execute whether the
            // XML fallback is needed.
            for (String line; (line = in.readLine()) != null; ) {
              events.incrementAndGet();
              GradleRuns.testEvent(run, client, line);
            }
          } catch (IOException ignored) { }
        }, "maven-test-events-reader");
        t.setDaemon(true);
        // The list is shared with execute, so additions are synchronised on it.
        synchronized (readers) { readers.add(t); }
        t.start();
      } catch (IOException e) {
        return;   // the socket was closed
      }
    }
  }

  private static void line(Invocation inv, GradleRuns.Run run, GradleRuns.Client client,
                           String stream, String line, BuildProblems problems, Progress progress) {
    // stdout and stderr are drained concurrently.
    synchronized (problems) { problems.accept(line); }
    Matcher m = MOJO.matcher(line);
    // The task name is project:plugin:goal (execution), e.g. "app:maven-compiler-plugin:compile
    // (default-compile)".
    if (m.find()) progress.start(m.group(5) + ":" + m.group(1) + ":" + m.group(3) + " (" + m.group(4) + ")");
    if (inv.lineHook != null) inv.lineHook.accept(line);
    GradleRuns.output(run, client, stream, line);
  }

  /** Turns per-mojo lines into task progress events. */
  private static final class Progress {
    private final GradleRuns.Run run;
    private final GradleRuns.Client client;
    private String current;
    private long since;

    Progress(GradleRuns.Run run, GradleRuns.Client client) {
      this.run = run;
      this.client = client;
    }

    synchronized void start(String task) {
      // A new mojo line means the previous mojo succeeded, so its progress is finished first.
      finish("success");
      current = task;
      since = System.currentTimeMillis();
      JsonObject p = new JsonObject();
      p.addProperty("runId", run.id);
      p.addProperty("task", task);
      p.addProperty("event", "started");
      client.notify("snout/taskProgress", p);
    }

    synchronized void end(boolean ok) { finish(ok ? "success" : "failed"); }

    /**
     * Callers hold the Progress lock, since start and end are called from the stdout and stderr
     * threads.
     */
    private void finish(String outcome) {
      if (current == null) return;
      JsonObject p = new JsonObject();
      p.addProperty("runId", run.id);
      p.addProperty("task", current);
      p.addProperty("event", "finished");
      p.addProperty("outcome", outcome);
      p.addProperty("millis", System.currentTimeMillis() - since);
      client.notify("snout/taskProgress", p);
      current = null;
    }
  }

  private static Thread pump(InputStream in, Consumer<String> sink) {
    Thread t = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null; ) sink.accept(line);
      } catch (IOException ignored) { }
    }, "maven-output");
    t.setDaemon(true);
    t.start();
    return t;
  }

  /**
   * Sends the surefire XML reports written since the run started as test events.
   */
  static void reports(Invocation inv, GradleRuns.Run run, GradleRuns.Client client, long since) {
    List<Path> dirs = new ArrayList<>();
    // A root run collects the reports of every reactor project.
    List<Modules.Ref> modules = inv.module != null ? List.of(inv.module) : inv.reactor;
    for (Modules.Ref m : modules) {
      String buildDir = Engine.string(m.project(), "buildDir");
      if (buildDir != null) dirs.add(Path.of(buildDir, "surefire-reports"));
    }
    for (Path dir : dirs) {
      if (!Files.isDirectory(dir)) continue;
      try (Stream<Path> files = Files.list(dir)) {
        for (Path f : files.filter(p -> p.getFileName().toString().startsWith("TEST-") && p.toString().endsWith(".xml"))
            .sorted().toList())
          if (Files.getLastModifiedTime(f).toMillis() + 1000 >= since) report(f, run, client);
      } catch (IOException ignored) { }
    }
  }

  private static void report(Path file, GradleRuns.Run run, GradleRuns.Client client) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Reports with a DOCTYPE are rejected, so no external entities are read while parsing.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(file.toFile());
      Element suite = doc.getDocumentElement();
      String suiteName = suite.getAttribute("name");
      String suiteId = "report:" + suiteName;
      GradleRuns.testEvent(run, client, event("started", "suite", suiteId, null, suiteName, suiteName).toString());

      NodeList cases = suite.getElementsByTagName("testcase");
      for (int i = 0; i < cases.getLength(); i++) {
        Element c = (Element) cases.item(i);
        String cls = c.getAttribute("classname");
        String name = c.getAttribute("name");
        // Distinguish test cases that share a name.
        String id = suiteId + "/" + name + "#" + i;
        GradleRuns.testEvent(run, client, event("started", "test", id, suiteId, name, cls).toString());
        JsonObject done = event("finished", "test", id, suiteId, name, cls);
        Element failure = first(c, "failure");
        // A failure element wins over an error element; both are reported as failed.
        if (failure == null) failure = first(c, "error");
        if (failure != null) {
          done.addProperty("outcome", "failed");
          done.addProperty("message", failure.getAttribute("message"));
          done.addProperty("exception", failure.getAttribute("type"));
          done.addProperty("stackTrace", failure.getTextContent());
        } else {
          done.addProperty("outcome", first(c, "skipped") != null ? "skipped" : "passed");
        }
        try {
          // Surefire's time is in seconds; for example "0.25" becomes 250 ms. A missing or
          // unparseable time reports 0.
          done.addProperty("durationMillis", (long) (Double.parseDouble(c.getAttribute("time")) * 1000));
        } catch (NumberFormatException e) {
          done.addProperty("durationMillis", 0);
        }
        GradleRuns.testEvent(run, client, done.toString());
      }
      JsonObject end = event("finished", "suite", suiteId, null, suiteName, suiteName);
      end.addProperty("outcome", "passed");   // failures are reported on the cases
      GradleRuns.testEvent(run, client, end.toString());
    } catch (Exception ignored) {
      // an unreadable report is skipped
    }
  }

  private static Element first(Element e, String tag) {
    NodeList l = e.getElementsByTagName(tag);
    return l.getLength() == 0 ? null : (Element) l.item(0);
  }

  private static JsonObject event(String event, String kind, String id, String parent, String name, String className) {
    JsonObject e = new JsonObject();
    e.addProperty("event", event);
    e.addProperty("kind", kind);
    e.addProperty("id", id);
    e.addProperty("parent", parent);
    e.addProperty("name", name);
    e.addProperty("displayName", name);
    e.addProperty("className", className);
    e.addProperty("task", "surefire");
    return e;
  }

  /**
   * Turns a structured filter into surefire's {@code -Dtest} expression.
   */
  static String testFilter(JsonObject filter) throws Engine.RequestError {
    String kind = filter.has("kind") ? filter.get("kind").getAsString() : "all";
    return switch (kind) {
      case "all" -> null;
      case "package" -> Engine.string(filter, "package").replace('.', '/') + "/**/*";
      case "class" -> Engine.string(filter, "class");
      case "method" -> Engine.string(filter, "class") + "#" + Engine.string(filter, "method");
      default -> throw Engine.RequestError.invalid("unknown filter kind " + kind);
    };
  }

  /** A filter that reruns only the failed tests. */
  static String rerunFilter(List<String[]> failed) {
    Map<String, List<String>> byClass = new LinkedHashMap<>();
    for (String[] t : failed) {
      List<String> methods = byClass.computeIfAbsent(t[0], k -> new ArrayList<>());
      // A null method means the whole class reruns; its entry has no method list unless other rows
      // of the class name methods.
      if (t[1] != null && !methods.contains(t[1])) methods.add(t[1]);
    }
    // The distinct methods of one class join in one entry.
    List<String> parts = new ArrayList<>();
    byClass.forEach((cls, methods) -> parts.add(methods.isEmpty() ? cls
        : cls + "#" + String.join("+", methods)));
    return String.join(",", parts);
  }
}
