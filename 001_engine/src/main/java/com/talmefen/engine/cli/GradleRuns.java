package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.tooling.BuildCancelledException;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.CancellationTokenSource;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.events.FailureResult;
import org.gradle.tooling.events.FinishEvent;
import org.gradle.tooling.events.OperationResult;
import org.gradle.tooling.events.OperationType;
import org.gradle.tooling.events.ProgressEvent;
import org.gradle.tooling.events.StartEvent;
import org.gradle.tooling.events.task.TaskOperationDescriptor;
import org.gradle.tooling.events.task.TaskSkippedResult;
import org.gradle.tooling.events.task.TaskSuccessResult;

/**
 * The tooling-API run path: execute Gradle tasks over a tooling connection,
 * streaming structured events to the client the whole time — standard
 * output, task progress, and one event per finished test.
 */
final class GradleRuns {
    /**
     * Prefix of the lines the test listener writes to standard output for the
     * engine to intercept before they ever reach the console. Everything else
     * the run prints is the project's own output — a stack trace, a println
     * in a unit test — and stays displayed verbatim.
     */
    static final String TEST_EVENT_MARKER = "@@snout-test ";

    /**
     * Receives every structured event of a run as a method name and a JSON payload; it is called
     * from the output and progress callbacks as the build runs.
     */
    interface Client {
        void notify(String method, JsonObject params);
    }

    /** One in-flight run: cancel it to kill the whole Gradle process tree. */
    static final class Run {
        final String id;
        final long startNanos = System.nanoTime();
        final CancellationTokenSource token = GradleConnector.newCancellationTokenSource();
        /**
         * Written by another thread than the one that cancels, so it is volatile; cancel reads it
         * once into a local so a concurrent clear cannot land between the null check and the
         * destroy.
         */
        volatile Process process;
        /**
         * Read after the build throws, to tell a cancelled run from one that merely lost its
         * connection.
         */
        volatile boolean cancelled;
        /** Class and method of every test that failed. */
        final List<String[]> failedTests = new ArrayList<>();
        /**
         * Tallies are bumped from the test-event lines as they arrive and only reported in the
         * final taskFinished event.
         */
        int passed;
        int failed;
        int skipped;

        Run(String id) {
            this.id = id;
        }

        /** Stops the run and takes its entire process tree down with it. */
        void cancel() {
            // Set before the token is cancelled so that any exception the cancellation causes
            // already sees the run as cancelled.
            cancelled = true;
            token.cancel();
            Process p = process;
            if (p != null) {
                // Children go first: destroying the parent first could orphan forked test or exec
                // JVMs that then keep running.
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            }
        }

        long millis() {
            // Example: a start 2,500,000,000 ns before now reports 2500.
            return (System.nanoTime() - startNanos) / 1_000_000L;
        }
    }

    /** One run's requests from the extension: tasks, filters, debugging, env. */
    static final class Invocation {
        Sync.Options options;
        final List<String> tasks = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        boolean rerunTests;
        /** Class and method filters to inject into named tasks. */
        final List<String> testFilters = new ArrayList<>();
        /**
         * Task paths the filters apply to; compared against each task's identity path in the init
         * script, so entries must be full paths such as ":app:test".
         */
        final List<String> filterTasks = new ArrayList<>();
        /** Forked tasks to start with a JDWP agent, suspended until a debugger attaches. */
        final List<String> debugTasks = new ArrayList<>();
        /**
         * Only sent when debugTasks is non-empty; the JDWP agent listens on this port with
         * suspend=y, so the task waits until a debugger attaches.
         */
        int debugPort;
        /** Told about every line that is not a test event. */
        Consumer<String> lineHook;
        /** Environment variables for the build. */
        final Map<String, String> env = new LinkedHashMap<>();
    }

    private GradleRuns() {}

    /** Runs the tasks and streams every event until the build settles. */
    static JsonObject execute(Invocation inv, Run run, Client client) {
        BuildProblems stdoutProblems = new BuildProblems();
        BuildProblems stderrProblems = new BuildProblems();
        String outcome = "success";
        String message = null;
        LineOutput stdout = new LineOutput(line -> line(inv, run, client, "stdout", line, stdoutProblems));
        LineOutput stderr = new LineOutput(line -> line(inv, run, client, "stderr", line, stderrProblems));
        // The connection is closed by try-with-resources before the problems are reported, while
        // the stream wrappers are closed in the finally so any partial last line is still flushed.
        try (ProjectConnection connection = Sync.connector(inv.options.projectDir, inv.options).connect()) {
            List<String> args = Sync.arguments(initScripts(inv.options), inv.options.projectCacheDir, inv.options);
            if (inv.rerunTests) {
                // Only the presence of the property matters; the init script checks containsKey,
                // not its value.
                args.add("-Psnout.rerunTests=true");
            }
            if (!inv.testFilters.isEmpty()) {
                // Filters and task paths are joined with "|" because the init script splits on it;
                // a filter containing "|" would be cut in two, and empty pieces are dropped there.
                args.add("-Psnout.testFilter=" + String.join("|", inv.testFilters));
                args.add("-Psnout.testTasks=" + String.join("|", inv.filterTasks));
            }
            if (!inv.debugTasks.isEmpty()) {
                args.add("-Psnout.debugTasks=" + String.join("|", inv.debugTasks));
                args.add("-Psnout.debugPort=" + inv.debugPort);
            }
            // User arguments go last so they follow the engine's own flags on the command line.
            args.addAll(inv.args);
            BuildLauncher launcher = connection.newBuild()
                    .forTasks(inv.tasks.toArray(new String[0]))
                    .withArguments(args)
                    .withCancellationToken(run.token.token())
                    .setStandardOutput(stdout)
                    .setStandardError(stderr)
                    .setColorOutput(false);
            // Run on the configured JDK, when one is set.
            if (inv.options.javaHome != null) {
                launcher.setJavaHome(inv.options.javaHome);
            }
            // Extra variables are layered over this engine's own environment.
            if (!inv.env.isEmpty()) {
                // Setting the environment replaces it wholesale, so the inherited variables are
                // copied first; otherwise PATH, HOME and the rest would vanish from the build.
                Map<String, String> env = new HashMap<>(System.getenv());
                env.putAll(inv.env);
                launcher.setEnvironmentVariables(env);
            }
            // Only task progress is listened for here. Test events arrive
            // through the init script's listener instead.
            launcher.addProgressListener(event -> progress(run, client, event), EnumSet.of(OperationType.TASK));
            launcher.run();
        } catch (BuildCancelledException e) {
            outcome = "cancelled";
        } catch (GradleConnectionException | IOException | IllegalStateException e) {
            // A cancelled run can surface as a connection failure; report it
            // as cancelled.
            outcome = run.cancelled ? "cancelled" : "failed";
            // The run settles as cancelled or failed; either way the build problems are still
            // gathered and reported below.
            message = SnoutEngine.describe(e);
        } finally {
            stdout.close();
            stderr.close();
        }
        // The problems found in both streams, stderr first, deduplicated and
        // reported to the client.
        List<BuildProblems.Problem> problems = new ArrayList<>(stderrProblems.finish());
        problems.addAll(stdoutProblems.finish());
        JsonObject p = new JsonObject();
        p.addProperty("runId", run.id);
        p.add("problems", BuildProblems.toJson(dedupe(problems)));
        client.notify("snout/buildProblems", p);
        // Called last, after buildProblems, so the client receives the problems before the run is
        // marked finished.
        return finish(run, client, outcome, message, null);
    }

    /** Closes the books for a run and tells the client what happened. */
    static JsonObject finish(Run run, Client client, String outcome, String message, Integer exitCode) {
        JsonObject done = new JsonObject();
        done.addProperty("runId", run.id);
        done.addProperty("outcome", outcome);
        done.addProperty("millis", run.millis());
        if (exitCode != null) {
            done.addProperty("exitCode", exitCode);
        }
        if (message != null) {
            done.addProperty("error", message);
        }
        // The tests object is left out entirely when no test finished, rather than sent as zeros.
        if (run.passed + run.failed + run.skipped > 0) {
            JsonObject tests = new JsonObject();
            tests.addProperty("passed", run.passed);
            tests.addProperty("failed", run.failed);
            tests.addProperty("skipped", run.skipped);
            done.add("tests", tests);
        }
        client.notify("snout/taskFinished", done);
        return done;
    }

    private static List<BuildProblems.Problem> dedupe(List<BuildProblems.Problem> problems) {
        // A LinkedHashSet keeps first-seen order while dropping problems equal under Problem's
        // equals.
        Set<BuildProblems.Problem> seen = new LinkedHashSet<>(problems);
        return new ArrayList<>(seen);
    }

    /** One captured line: intercepted if it is a test event, forwarded otherwise. */
    private static void line(Invocation inv, Run run, Client client, String stream, String line,
                             BuildProblems problems) {
        // The marker may sit after other text on the line when a test wrote output without a
        // trailing newline, so it is searched for anywhere, not only at the start.
        int marker = line.indexOf(TEST_EVENT_MARKER);
        if (marker >= 0) {
            // Test-event lines are consumed here: they never reach the problem scan, the line hook
            // or the client's output stream.
            testEvent(run, client, line.substring(marker + TEST_EVENT_MARKER.length()));
            return;
        }
        problems.accept(line);
        if (inv.lineHook != null) {
            inv.lineHook.accept(line);
        }
        output(run, client, stream, line);
    }

    static void output(Run run, Client client, String stream, String line) {
        JsonObject p = new JsonObject();
        p.addProperty("runId", run.id);
        p.addProperty("stream", stream);
        p.addProperty("line", line);
        client.notify("snout/taskOutput", p);
    }

    /** One test event line from the listener, tallied and forwarded. */
    static void testEvent(Run run, Client client, String json) {
        JsonObject event;
        try {
            // A line that is not a JSON object, such as one cut short or a user's own print of the
            // marker, is dropped silently.
            event = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        // Only leaf tests count; suite finishes carry their own totals and would double count.
        if ("finished".equals(string(event, "event")) && "test".equals(string(event, "kind"))) {
            // valueOf turns a missing outcome into "null", which falls to the default case instead
            // of throwing in the switch.
            switch (String.valueOf(string(event, "outcome"))) {
                case "passed" -> run.passed++;
                case "failed" -> {
                    run.failed++;
                    run.failedTests.add(new String[] {
                        string(event, "className"), methodName(string(event, "name"))});
                }
                case "skipped" -> run.skipped++;
                default -> { }
            }
        }
        // Every parsed event is forwarded, including starts, output and suite events, tagged with
        // the run id.
        event.addProperty("runId", run.id);
        client.notify("snout/testEvent", event);
    }

    /**
     * Strips a trailing parameter list or index from a test name, such as
     * {@code method(TestInfo)} or {@code method(int)[2]}, leaving the plain
     * method name.
     */
    static String methodName(String name) {
        if (name == null) {
            return null;
        }
        int cut = name.length();
        for (char c : new char[] {'(', '['}) {
            int i = name.indexOf(c);
            // A bracket or parenthesis at position 0 is not a cut point, so a name beginning with
            // one is kept whole. Example: "method(int)[2]" cuts at 6 and gives "method".
            if (i > 0) {
                cut = Math.min(cut, i);
            }
        }
        return name.substring(0, cut).trim();
    }

    private static void progress(Run run, Client client, ProgressEvent event) {
        if (!(event.getDescriptor() instanceof TaskOperationDescriptor task)) {
            return;
        }
        JsonObject p = new JsonObject();
        p.addProperty("runId", run.id);
        p.addProperty("task", task.getTaskPath());
        if (event instanceof StartEvent) {
            p.addProperty("event", "started");
        } else if (event instanceof FinishEvent finish) {
            p.addProperty("event", "finished");
            OperationResult result = finish.getResult();
            p.addProperty("outcome", outcome(result));
            // Task duration in milliseconds, from the tooling API's epoch-millisecond start and
            // end times.
            p.addProperty("millis", result.getEndTime() - result.getStartTime());
            // The first failure's message, when the task reports one.
            if (result instanceof FailureResult failure && !failure.getFailures().isEmpty()) {
                p.addProperty("failure", failure.getFailures().get(0).getMessage());
            }
        } else {
            return;
        }
        client.notify("snout/taskProgress", p);
    }

    private static String outcome(OperationResult result) {
        if (result instanceof TaskSkippedResult skipped) {
            // A null skip message becomes "null", so the contains check never throws.
            String why = String.valueOf(skipped.getSkipMessage());
            return why.contains("NO-SOURCE") ? "no-source" : "skipped";
        }
        if (result instanceof TaskSuccessResult success) {
            // A cache hit is checked first, before up-to-date is consulted.
            if (success.isFromCache()) {
                return "from-cache";
            }
            return success.isUpToDate() ? "up-to-date" : "success";
        }
        if (result instanceof FailureResult) {
            return "failed";
        }
        // Any other result type is reported as success.
        return "success";
    }

    static final Pattern JDWP_LISTENING = Pattern.compile(
            "Listening for transport dt_socket at address: (?:[^:\\s]*:)?(\\d+)");

    /** The port a forked JVM's JDWP agent reports it is listening on, or -1. */
    static int jdwpPort(String line) {
        Matcher m = JDWP_LISTENING.matcher(line);
        // A port with more digits than an int holds would make parseInt throw.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * The init scripts a run injects: the build-root script when a build root
     * is set, the Scala compiler's memory limit, and Snout's own — the
     * test-event listener, the test filters and the JDWP agents.
     */
    static List<Path> initScripts(Sync.Options options) throws IOException {
        List<Path> scripts = new ArrayList<>();
        if (options.buildRoot != null) {
            scripts.add(Sync.buildDirInitScript(options.buildRoot));
        }
        // Order here is the order the scripts are passed to Gradle; the run script comes last.
        scripts.add(ScalaBridge.compilerMemoryInitScript());
        scripts.add(runInitScript());
        return scripts;
    }

    /**
     * The init script every run injects: a listener on every test task that
     * writes each test event as one JSON line on standard output, prefixed
     * with the marker, for the engine to intercept; plus the forced reruns,
     * test filters and JDWP agents requested through project properties.
     */
    static Path runInitScript() throws IOException {
        String text = """
                // Generated by snout-engine: test events, test filters and debug agents for TalmeFen.
                import groovy.json.JsonOutput

                class SnoutTestEvents implements TestListener, TestOutputListener {
                    private final String task

                    SnoutTestEvents(String task) {
                        this.task = task
                    }

                    private static String id(TestDescriptor d) {
                        if (d == null) {
                            return null
                        }
                        try {
                            def i = d.id
                            if (i != null) {
                                return i.toString()
                            }
                        } catch (Throwable ignored) {
                        }
                        return d.className ? d.className + (d.composite ? '' : '#' + d.name) : d.name
                    }

                    private static String displayName(TestDescriptor d) {
                        try {
                            return d.displayName
                        } catch (Throwable ignored) {
                            return d.name
                        }
                    }

                    private Map describe(String event, TestDescriptor d) {
                        [event: event, kind: d.composite ? 'suite' : 'test', id: id(d), parent: id(d.parent),
                         name: d.name, displayName: displayName(d), className: d.className, task: task]
                    }

                    private static void emit(Map event) {
                        System.out.println('@@snout-test ' + JsonOutput.toJson(event))
                    }

                    void beforeSuite(TestDescriptor suite) {
                        emit(describe('started', suite))
                    }

                    void afterSuite(TestDescriptor suite, TestResult result) {
                        emit(finished(suite, result))
                    }

                    void beforeTest(TestDescriptor test) {
                        emit(describe('started', test))
                    }

                    void afterTest(TestDescriptor test, TestResult result) {
                        emit(finished(test, result))
                    }

                    void onOutput(TestDescriptor test, TestOutputEvent output) {
                        def e = describe('output', test)
                        e.destination = output.destination.toString() == 'StdErr' ? 'stderr' : 'stdout'
                        e.text = output.message
                        emit(e)
                    }

                    private Map finished(TestDescriptor d, TestResult r) {
                        def e = describe('finished', d)
                        def type = r.resultType.toString()
                        e.outcome = type == 'SUCCESS' ? 'passed' : type == 'FAILURE' ? 'failed' : 'skipped'
                        e.durationMillis = r.endTime - r.startTime
                        if (d.composite) {
                            e.tests = r.testCount
                            e.failedTests = r.failedTestCount
                            e.skippedTests = r.skippedTestCount
                        }
                        def failures = r.exceptions
                        if (failures) {
                            def first = failures[0]
                            e.message = first.message ?: first.toString()
                            e.exception = first.class.name
                            def text = new StringWriter()
                            first.printStackTrace(new PrintWriter(text))
                            e.stackTrace = text.toString()
                        }
                        e
                    }
                }

                def snoutProps = gradle.startParameter.projectProperties
                def snoutRerun = snoutProps.containsKey('snout.rerunTests')
                def snoutSplit = { String key -> (snoutProps[key] ?: '').split('\\\\|').findAll { it } }
                def snoutFilters = snoutSplit('snout.testFilter')
                def snoutFilterTasks = snoutSplit('snout.testTasks')
                def snoutDebugTasks = snoutSplit('snout.debugTasks')
                def snoutDebugPort = snoutProps['snout.debugPort']

                def snoutPath = { task ->
                    try {
                        return task.identityPath.toString()
                    } catch (Throwable ignored) {
                        return task.path
                    }
                }

                gradle.allprojects { p ->
                    def configure = { t ->
                        String path = snoutPath(t)
                        if (t instanceof Test) {
                            def listener = new SnoutTestEvents(path)
                            t.addTestListener(listener)
                            t.addTestOutputListener(listener)
                            if (snoutRerun) {
                                t.outputs.upToDateWhen { false }
                            }
                            if (snoutFilters && snoutFilterTasks.contains(path)) {
                                if (t.filter.metaClass.respondsTo(t.filter, 'setCommandLineIncludePatterns', Collection)) {
                                    t.filter.commandLineIncludePatterns = snoutFilters
                                } else {
                                    snoutFilters.each { t.filter.includeTestsMatching(it) }
                                }
                            }
                        }
                        if (snoutDebugTasks.contains(path) && (t instanceof JavaExec || t instanceof Test)) {
                            t.jvmArgs("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=${snoutDebugPort}")
                            if (t instanceof Test) {
                                t.maxParallelForks = 1
                                t.forkEvery = 0
                            }
                        }
                    }
                    [Test, JavaExec].each { type ->
                        def tasks = p.tasks.withType(type)
                        if (tasks.metaClass.respondsTo(tasks, 'configureEach', Action)) {
                            tasks.configureEach(configure as Action)
                        } else {
                            tasks.all(configure)
                        }
                    }
                }
                """;
        // The script is only read by Gradle through the init-script argument built from this path.
        return Sync.writeScript("snout-run-init", text);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A null or missing key gives null; an array or object value would make getAsString throw.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** An optional string map of environment variables from a request. */
    static Map<String, String> env(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonElement env = o == null ? null : o.get("env");
        if (env != null && env.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : env.getAsJsonObject().entrySet()) {
                // Nested objects and arrays are skipped; numbers and booleans are kept as their
                // string form.
                if (e.getValue().isJsonPrimitive()) {
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return out;
    }

    /** An optional string array from a request. */
    static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            // An element that is not a primitive makes getAsString throw, failing the whole
            // request.
            array.forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }
}
