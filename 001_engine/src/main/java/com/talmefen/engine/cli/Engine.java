/*
 * Serves a JSON-RPC client from one shared project model: `receive` hands each message to a cached
 * thread pool, `dispatch` routes it by method, and `handle` sends back the result, or a JSON-RPC
 * error that carries `RequestError`'s code. Gradle and Maven runs are registered in `runs` so they
 * can be cancelled, and each test run stores its failed tests for a later rerun. Generators, Scala
 * compiles and background syncs all queue on the single `scalaQueue` thread, so they never
 * overlap. `merge` and `writeModel` each take the `model` monitor around their reads and writes of
 * it. jdtls refreshes are queued as `Pending` entries and drained in batches on the `refresher`
 * thread, which waits for jdtls to be ready before sending anything.
 */
package com.talmefen.engine.cli;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.talmefen.engine.sync.action.TasksAction;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.tooling.ProjectConnection;

/**
 * Runs started here get `this` as their `GradleRuns.Client`, so their output and completion reach
 * the client through `notify`.
 */
final class Engine implements GradleRuns.Client {

	/**
	 * Every caller here waits on `ready()` before sending `request`, and treats a failed future as
	 * a -32603 error or a logged failure.
	 */
	interface Jdtls {
		CompletableFuture<JsonElement> request(String method, JsonElement params);

		CompletableFuture<Void> ready();
	}

	/**
	 * Carries whole JSON-RPC messages to the client: results, errors and notifications all go
	 * through `send`.
	 */
	interface Out {
		void send(JsonObject message);
	}

	/**
	 * A request which failed. {@link #handle} answers it as a JSON-RPC error, or only logs it for a notification.
	 */
	static final class RequestError extends Exception {
		private static final long serialVersionUID = 1;
		/**
		 * The JSON-RPC error code sent back: -32602 for bad parameters, -32603 for an internal
		 * failure, -32601 for an unknown method.
		 */
		final int code;

		RequestError(int code, String message) {
			super(message);
			this.code = code;
		}

		/**
		 * Builds the -32602 "invalid params" error used for every missing or malformed request
		 * field.
		 */
		static RequestError invalid(String message) {
			return new RequestError(-32602, message);
		}
	}

	/**
	 * `merge` replaces entries in this model's `gradleBuilds` array and `writeModel` serializes
	 * it; both do so while holding this object's monitor.
	 */
	private final JsonObject model;
	/**
	 * Keyed by build id in the constructor's order, so `plan(null)` and the task listings walk
	 * builds in that order.
	 */
	private final Map<String, ProjectSync.Plan> plans = new LinkedHashMap<>();
	private final Out out;
	private final PrintStream log;
	private final Path runDir;

	/**
	 * Null until `attach` is called; `executeCommand` and `jdtlsRequest` then fail with -32603,
	 * and `drain` skips jdtls but still completes its futures.
	 */
	private volatile Jdtls jdtls;
	private volatile SpringSupport spring;

	/** Handles requests and runs builds, off the thread which reads the messages. */
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "snout-engine");
		t.setDaemon(true);
		return t;
	});

	/** Compiles, generates and syncs, one job at a time. */
	private final ExecutorService scalaQueue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "snout-scala");
		t.setDaemon(true);
		return t;
	});

	/** The runs still going, by id, so they can be cancelled. */
	private final Map<String, GradleRuns.Run> runs = new ConcurrentHashMap<>();

	/** The tests which failed in each module's last test run, which is what a rerun takes. */
	private final Map<String, List<String[]>> lastFailedTests = new ConcurrentHashMap<>();

	/**
	 * Holds a Gradle build's task listing under its id and a Maven build's goals under "maven:"
	 * plus its id; a "refresh" request drops the entry before asking again.
	 */
	private final Map<String, JsonObject> tasksCache = new ConcurrentHashMap<>();

	/** Refreshes jdtls after compiles, on its own thread because it waits for jdtls. */
	private final ExecutorService refresher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "snout-refresh");
		t.setDaemon(true);
		return t;
	});

	/** The files open in the editor. */
	private final Set<Path> openFiles = ConcurrentHashMap.newKeySet();

	/**
	 * Null turns off readiness tracking; every use copies it into a local first, so a concurrent
	 * `attach` cannot null it mid-call.
	 */
	private volatile Readiness readiness;

	/** Where the model is written, or null for nowhere. */
	private volatile Path modelFile;

	/**
	 * Made lazily by `work()` or replaced by `merge`; `bridge(work)` also sets `imported` from the
	 * new plan.
	 */
	private volatile ScalaBridge.Work bridge;
	/**
	 * The class-folder set jdtls last imported; `compileScala` compares the plan's current set
	 * against it to decide on a re-import.
	 */
	private volatile Set<String> imported = Set.of();

	/**
	 * Passed to `ScalaBridge.plan` only when `merge` replans over an existing bridge; the first
	 * plan in `work()` gets null.
	 */
	private volatile Path bridgeState;

	/**
	 * When true, compiles without a run write their output to the log, and the generators get the
	 * same flag.
	 */
	private volatile boolean verbose;
	/**
	 * Feeds the run ids, so the runs are named "run-1", "run-2" and so on across the engine's
	 * life.
	 */
	private final AtomicInteger runIds = new AtomicInteger();

	/**
	 * A later plan with a duplicate id replaces the earlier one in the map but keeps the earlier
	 * one's position.
	 */
	Engine(JsonObject model, List<ProjectSync.Plan> plans, Out out, PrintStream log, Path runDir) {
		this.model = model;
		plans.forEach(p -> this.plans.put(p.id(), p));
		this.out = out;
		this.log = log;
		this.runDir = runDir;
	}

	void attach(Jdtls jdtls) {
		this.jdtls = jdtls;
	}

	void attach(SpringSupport spring) {
		this.spring = spring;
	}

	/** Handles a message on the pool. */
	void receive(JsonObject message) {
		// Returns at once, so the message-reading thread never blocks; with a cached pool, answers
		// can leave in a different order than the requests arrived.
		pool.submit(() -> handle(message));
	}

	/**
	 * A message without an id is a notification: its result is dropped, and a failure is only
	 * logged.
	 */
	private void handle(JsonObject message) {
		String method = message.get("method").getAsString();
		JsonElement id = message.get("id");
		// A missing or non-object `params` becomes an empty object, so handlers can read keys
		// without null checks.
		JsonObject params = message.has("params") && message.get("params").isJsonObject() ? message.getAsJsonObject("params") : new JsonObject();
		try {
			JsonElement result = dispatch(method, params, id == null);
			if(id != null) {
				// A null result is sent as JSON null, so the response still carries a result.
				out.send(Rpc.result(id, result == null ? JsonNull.INSTANCE : result));
			}
		} catch(RequestError e) {
			if(id != null) {
				out.send(Rpc.error(id, e.code, e.getMessage()));
			} else {
				log.println("snout-engine: " + method + ": " + e.getMessage());
			}
		} catch(Exception | LinkageError e) {
			String text = SnoutEngine.describe(e);
			log.println("snout-engine: " + method + " failed: " + text);
			if(id != null) {
				out.send(Rpc.error(id, -32603, text));
			}
		}
	}

	/** Answers one request; {@code notification} is true when no answer is wanted. */
	JsonElement dispatch(String method, JsonObject params, boolean notification) throws Exception {
		// Only `scalaChanged` looks at `notification`, which decides whether it waits for its
		// compile.
		return switch(method) {
			case "snout/gradleTasks" -> gradleTasks(params);
			case "snout/mavenGoals" -> mavenGoals(params);
			case "snout/runTask" -> runTask(params);
			case "snout/cancelTask" -> cancel(params);
			case "snout/runTests" -> runTests(params);
			case "snout/testsInFile" -> testsInFile(params);
			case "snout/runConfigurations" -> runConfigurations(params);
			case "snout/run" -> run(params);
			case "snout/scalaChanged" -> scalaChanged(params, notification);
			// Answers an empty object while no `Readiness` is attached.
			case "snout/readiness" -> readiness == null ? new JsonObject() : readiness.snapshot();
			case "snout/springBeans" -> spring("snout.spring.beans", params);
			case "snout/springEndpoints" -> spring("snout.spring.endpoints", params);
			case "snout/springProfiles" -> spring("snout.spring.profiles", params);
			case "snout/springSetProfiles" -> {
				SpringSupport s = spring;
				if(s == null) {
					throw new RequestError(-32603, "Spring support is off");
				}
				yield s.setProfiles(params);
			}
			case "snout/springInjections" -> {
				JsonObject p = params.deepCopy();
				String file = string(params, "uri") != null ? string(params, "uri") : string(params, "path");
				if(file == null) {
					throw RequestError.invalid("springInjections needs a uri");
				}
				p.addProperty("uri", file.startsWith("file:") ? file : toPath(file).toUri().toString());
				yield spring("snout.spring.injections", p);
			}
			// -32601 is the JSON-RPC "method not found" code.
			default -> throw new RequestError(-32601, "unknown method " + method);
		};
	}

	/**
	 * Forwards a command to Spring support, or fails with -32603 while none is attached.
	 */
	private JsonElement spring(String command, JsonObject params) throws Exception {
		SpringSupport s = spring;
		if(s == null) {
			throw new RequestError(-32603, "Spring support is off");
		}
		return s.request(command, params);
	}

	/** Sends a notification to the client. */
	@Override
	public void notify(String method, JsonObject params) {
		// Runs and debug sessions push their events to the client through this.
		out.send(Rpc.notification(method, params));
	}

	/**
	 * Cancels the live runs first, then interrupts the three executors; all their threads are
	 * daemons, so none of them keeps the JVM alive.
	 */
	void shutdown() {
		runs.values().forEach(GradleRuns.Run::cancel);
		pool.shutdownNow();
		scalaQueue.shutdownNow();
		refresher.shutdownNow();
	}

	/**
	 * Lists the tasks of every Gradle build, or of only the one named "build", fetching builds in
	 * parallel lanes and reusing cached listings unless "refresh" is set.
	 */
	private JsonElement gradleTasks(JsonObject params) throws Exception {
		String only = string(params, "build");
		boolean refresh = params.has("refresh") && params.get("refresh").getAsBoolean();
		JsonArray builds = new JsonArray();
		List<ProjectSync.Plan> wanted = new ArrayList<>();
		for(ProjectSync.Plan plan : plans.values()) {
			if(plan.maven()) {
				continue;
			}
			if(only != null && !only.equals(plan.id())) {
				continue;
			}
			wanted.add(plan);
		}
		// Naming a Maven build, or an unknown one, leaves nothing wanted and fails with "no
		// build"; `mavenGoals` has no such check.
		if(only != null && wanted.isEmpty()) {
			throw RequestError.invalid("no build " + only);
		}
		// `Math.max` keeps at least one lane even when the default parallelism comes out at zero
		// or below.
		List<JsonObject> results = ProjectSync.lanes(wanted, Math.max(1, ProjectSync.defaultParallelism()),
				plan -> {
			if(refresh) {
				tasksCache.remove(plan.id());
			}
			// Gradle is asked only on a cache miss; a refresh removes the entry first, so this
			// asks again.
			return tasksCache.computeIfAbsent(plan.id(), id -> tasksOf(plan));
		});
		results.forEach(builds::add);
		var result = new JsonObject();
		result.add("builds", builds);
		return result;
	}

	/**
	 * Reports problems inside the returned object instead of throwing, so one broken build does
	 * not fail the whole listing.
	 */
	private JsonObject tasksOf(ProjectSync.Plan plan) {
		long start = System.nanoTime();
		var out = new JsonObject();
		out.addProperty("build", plan.id());
		out.addProperty("rootDir", plan.rootDir().getAbsolutePath());
		var projects = new JsonArray();
		// A build whose JDK is missing is answered without connecting to Gradle, with "millis" set
		// to 0.
		if(plan.needsJdk() != null) {
			out.addProperty("error", "Needs JDK " + plan.needsJdk() + ", which isn't installed");
			out.addProperty("needsJdk", plan.needsJdk());
			out.add("projects", projects);
			out.addProperty("millis", 0);
			return out;
		}
		// try-with-resources closes the Tooling API connection even when the action fails.
		try(ProjectConnection connection = Sync.connector(plan.rootDir(), plan.options()).connect()) {
			// The build-directory init script comes first, and only when a build root is set; the
			// run init script is always added after it.
			var init = new ArrayList<Path>();
			if(plan.options().buildRoot != null) {
				init.add(Sync.buildDirInitScript(plan.options().buildRoot));
			}
			init.add(GradleRuns.runInitScript());
			var action = connection.action(new TasksAction()).withArguments(Sync.arguments(init, plan.options().projectCacheDir, plan.options()));
			if(plan.options().javaHome != null) {
				action.setJavaHome(plan.options().javaHome);
			}
			TasksAction.Result result = action.run();
			var errors = new JsonArray();
			for(TasksAction.Build build : result.builds) {
				build.errors.forEach(errors::add);
				for(TasksAction.Project project : build.projects) {
					projects.add(project(plan.id(), build, project));
				}
			}
			out.add("errors", errors);
		} catch(Exception | LinkageError e) {
			out.addProperty("error", SnoutEngine.describe(e));
		}
		out.add("projects", projects);
		// The elapsed time includes connecting and running the tasks action.
		out.addProperty("millis", (System.nanoTime() - start) / 1_000_000);
		return out;
	}

	/** An included build's projects and tasks are prefixed with the build's name. */
	private static JsonObject project(String buildId, TasksAction.Build build, TasksAction.Project project) {
		// For an included build "lib" in build "app": root ":" becomes project ":lib" and module
		// "app/lib"; ":core" becomes ":lib:core" and module "app/lib:core". In the main build,
		// ":core" gives module "app:core".
		boolean included = "included".equals(build.kind);
		String prefix = included ? ":" + build.name : "";
		String path = ":".equals(project.path) ? (included ? prefix : ":") : prefix + project.path;
		var p = new JsonObject();
		p.addProperty("project", path);
		p.addProperty("name", project.name);
		p.addProperty("module", (included ? buildId + "/" + build.name : buildId) + (":".equals(project.path) ? "" : project.path));
		p.addProperty("projectDir", project.projectDir);
		// Puts "other" last and sorts the rest case-insensitively. Group names that differ only in
		// case therefore share one entry under the first spelling seen.
		var groups = new TreeMap<String, JsonArray>(Comparator.<String, Integer> comparing(g -> g.equals("other") ? 1 : 0)
				.thenComparing(g -> g.toLowerCase(Locale.ROOT)));
		for(TasksAction.Task task : project.tasks) {
			// A null or blank group goes under "other".
			String group = task.group == null || task.group.isBlank() ? "other" : task.group;
			var t = new JsonObject();
			t.addProperty("name", task.name);
			t.addProperty("path", included ? prefix + task.path : task.path);
			t.addProperty("description", task.description);
			groups.computeIfAbsent(group, g -> new JsonArray()).add(t);
		}
		var out = new JsonArray();
		for(var e : groups.entrySet()) {
			var tasks = new ArrayList<JsonElement>();
			e.getValue().forEach(tasks::add);
			// Within a group, tasks are ordered by lower-cased name; ties keep Gradle's order
			// because the sort is stable.
			tasks.sort(Comparator.comparing(t -> t.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT)));
			var sorted = new JsonArray();
			tasks.forEach(sorted::add);
			var g = new JsonObject();
			g.addProperty("name", e.getKey());
			g.add("tasks", sorted);
			out.add(g);
		}
		p.add("groups", out);
		return p;
	}

	/**
	 * Starts a task and answers with its run id right away; Maven builds take the text as goals,
	 * Gradle builds as one task path.
	 */
	private JsonElement runTask(JsonObject params) throws RequestError {
		ProjectSync.Plan plan = plan(string(params, "build"));
		String task = string(params, "task");
		if(task == null || task.isBlank()) {
			throw RequestError.invalid("runTask needs a task");
		}
		if(plan.maven()) {
			MavenRuns.Invocation inv = maven(plan, string(params, "project"), params);
			// Trimming and splitting on runs of whitespace turns " clean  install " into the goals
			// "clean" and "install".
			for(String goal : task.trim().split("\\s+")) {
				inv.goals.add(goal);
			}
			return startMaven(inv, null, newRun());
		}
		String project = string(params, "project");
		// For example, task "build" in project ":app" becomes ":app:build", and in project ":"
		// becomes ":build"; without a project the bare name is passed as given.
		if(!task.startsWith(":") && project != null) {
			// A bare task name is run in the given project.
			task = (project.equals(":") ? "" : project) + ":" + task;
		}
		var inv = new GradleRuns.Invocation();
		inv.options = plan.options();
		inv.tasks.add(task);
		inv.args.addAll(GradleRuns.strings(array(params, "args")));
		inv.env.putAll(GradleRuns.env(params));
		return start(inv, null);
	}

	private JsonObject start(GradleRuns.Invocation inv, String testModule) {
		return start(inv, testModule, newRun());
	}

	/** @param testModule the module whose failed tests a later rerun takes, or null for a task which is not tests. */
	private JsonObject start(GradleRuns.Invocation inv, String testModule, GradleRuns.Run run) {
		// The run is registered before this is queued, so `cancel` can find it at once. It leaves
		// `runs` even when `execute` throws, but its failed tests are kept only when `execute`
		// returns.
		pool.submit(() -> {
			try {
				GradleRuns.execute(inv, run, this);
				if(testModule != null) {
					lastFailedTests.put(testModule, new ArrayList<>(run.failedTests));
				}
			} finally {
				runs.remove(run.id);
			}
		});
		var result = new JsonObject();
		result.addProperty("runId", run.id);
		var tasks = new JsonArray();
		inv.tasks.forEach(tasks::add);
		result.add("tasks", tasks);
		return result;
	}

	/**
	 * Every run starts registered in `runs`; whoever runs it must remove it when it ends.
	 */
	private GradleRuns.Run newRun() {
		var run = new GradleRuns.Run("run-" + runIds.incrementAndGet());
		runs.put(run.id, run);
		return run;
	}

	/**
	 * Answers "cancelled" false when the id is unknown or the run has already ended and been
	 * removed.
	 */
	private JsonElement cancel(JsonObject params) {
		var run = runs.get(string(params, "runId"));
		if(run != null) {
			run.cancel();
		}
		var result = new JsonObject();
		result.addProperty("cancelled", run != null);
		return result;
	}

	/**
	 * Maven modules go to `mavenTests`; Gradle modules pick their test tasks, add filters, and
	 * then start or debug the run.
	 */
	private JsonElement runTests(JsonObject params) throws Exception {
		Modules.Ref module = module(string(params, "module"));
		if(plan(module.buildId()).maven()) {
			return mavenTests(module, params);
		}
		List<String> testTasks = module.testTasks();
		String task = string(params, "task");
		// For example, "integrationTest" in module path ":core" is qualified as
		// ":core:integrationTest", and in the root module ":" as ":integrationTest".
		if(task != null) {
			// A bare task name is qualified with the module's path.
			testTasks = List.of(task.startsWith(":") ? task : module.taskPath((":".equals(module.gradlePath()) ? "" : module.gradlePath()) + ":" + task));
		} else if(testTasks.size() > 1 && testTasks.stream().anyMatch(t -> t.endsWith(":test"))) {
			// With several test tasks and none named, only :test runs.
			testTasks = testTasks.stream().filter(t -> t.endsWith(":test")).toList();
		}
		// A module without test tasks fails here, before any Gradle connection is made.
		if(testTasks.isEmpty()) {
			throw RequestError.invalid("module " + module.id() + " has no test task");
		}
		var inv = new GradleRuns.Invocation();
		inv.options = plan(module.buildId()).options();
		inv.tasks.addAll(testTasks);
		inv.env.putAll(GradleRuns.env(params));
		inv.rerunTests = true;

		// A rerun takes only the failures recorded by the module's last completed test run.
		boolean rerunFailed = params.has("rerunFailed") && params.get("rerunFailed").getAsBoolean();
		if(rerunFailed) {
			List<String[]> failed = lastFailedTests.getOrDefault(module.id(), List.of());
			if(failed.isEmpty()) {
				throw RequestError.invalid("no failed tests to rerun in " + module.id());
			}
			for(String[] test : failed) {
				// Each entry holds a class and a method, or null for the whole class:
				// {"com.x.FooTest", "bar"} gives "com.x.FooTest.bar".
				inv.testFilters.add(test[1] == null ? test[0] : test[0] + "." + test[1]);
			}
		} else {
			// A missing or non-object filter counts as kind "all", which adds no pattern.
			String pattern = testFilter(params.has("filter") && params.get("filter").isJsonObject() ? params.getAsJsonObject("filter") : new JsonObject());
			if(pattern != null) {
				inv.testFilters.add(pattern);
			}
		}
		// The filters are applied to the same tasks that run.
		inv.filterTasks.addAll(testTasks);
		if(params.has("debug") && params.get("debug").getAsBoolean()) {
			return debugGradle(inv, testTasks, module.id());
		}
		return start(inv, module.id());
	}

	/** The test filter pattern for a filter, or null for all tests. */
	static String testFilter(JsonObject filter) throws RequestError {
		// Without "kind" the filter means all tests. For example, package "com.x" gives "com.x.*",
		// and method "bar" of class "Foo" gives "Foo.bar"; a missing or blank part fails with
		// -32602.
		String kind = filter.has("kind") ? filter.get("kind").getAsString() : "all";
		return switch(kind) {
			case "all" -> null;
			case "package" -> required(filter, "package") + ".*";
			case "class" -> required(filter, "class");
			case "method" -> required(filter, "class") + "." + required(filter, "method");
			default -> throw RequestError.invalid("unknown filter kind " + kind);
		};
	}

	/** The test classes in a file, and the module which owns it. */
	private JsonElement testsInFile(JsonObject params) throws IOException, RequestError {
		// Scans the "text" param when given, so unsaved editor contents are what get searched; the
		// language is Scala only for a ".scala" file name.
		Path file = path(params);
		// Disk is read only without "text"; a read failure propagates and is answered as -32603.
		String text = params.has("text") ? params.get("text").getAsString() : java.nio.file.Files.readString(file);
		String name = file.getFileName().toString();
		boolean scala = name.endsWith(".scala");
		var result = new JsonObject();
		result.addProperty("language", scala ? "scala" : "java");
		Modules.Ref owner = Modules.owner(model, file, true);
		result.addProperty("module", owner == null ? null : owner.id());
		result.add("classes", TestDiscovery.find(text, scala));
		return result;
	}

	/**
	 * The "module" param may be absent, in which case `derive` gets null.
	 */
	private JsonElement runConfigurations(JsonObject params) {
		var result = new JsonObject();
		result.add("configurations", RunConfigurations.derive(model, string(params, "module")));
		return result;
	}

	/**
	 * Resolves a configuration, then dry-runs, debugs or starts it according to its kind.
	 */
	private JsonElement run(JsonObject params) throws Exception {
		JsonObject config = config(params.get("config"));
		boolean debug = params.has("debug") && params.get("debug").getAsBoolean();
		boolean dryRun = params.has("dryRun") && params.get("dryRun").getAsBoolean();
		String kind = string(config, "kind");
		// `String.valueOf` turns a missing kind into "null", which reaches the default error
		// instead of failing the switch on null.
		return switch(String.valueOf(kind)) {
			case "main" -> Launches.main(this, config, debug, dryRun);
			case "maven" -> {
				ProjectSync.Plan plan = plan(string(config, "build"));
				Modules.Ref moduleRef = string(config, "module") == null ? null : module(string(config, "module"));
				MavenRuns.Invocation inv = maven(plan, moduleRef == null ? null : moduleRef.gradlePath(), config);
				// Goals are split on whitespace, as in `runTask`.
				for(String goal : String.valueOf(string(config, "goals")).trim().split("\\s+")) {
					inv.goals.add(goal);
				}
				// A dry run only lists the Maven commands and the JDK; no run is registered.
				if(dryRun) {
					var result = new JsonObject();
					var commands = new JsonArray();
					for(List<String> c : MavenRuns.commands(inv, null)) {
						var a = new JsonArray();
						c.forEach(a::add);
						commands.add(a);
					}
					result.add("commands", commands);
					result.addProperty("javaHome", plan.options().javaHome == null ? null : plan.options().javaHome.getAbsolutePath());
					yield result;
				}
				if(debug) {
					// "boot" is picked when a goal such as "spring-boot:run" ends in ":run" and
					// names spring-boot; anything else debugs as tests.
					inv.debugKind = inv.goals.stream().anyMatch(g -> g.endsWith(":run") && g.contains("spring-boot")) ? "boot" : "tests";
					yield debugMaven(inv, null);
				}
				yield startMaven(inv, null, newRun());
			}
			case "gradle" -> {
				var inv = new GradleRuns.Invocation();
				inv.options = plan(string(config, "build")).options();
				inv.tasks.add(string(config, "task"));
				inv.args.addAll(GradleRuns.strings(array(config, "args")));
				inv.env.putAll(GradleRuns.env(config));
				if(dryRun) {
					yield dryGradle(inv);
				}
				// A Gradle debug run attaches to its own task and records no failed tests.
				yield debug ? debugGradle(inv, inv.tasks, null) : start(inv, null);
			}
			// Rebuilt as a `runTests` request; the module fixes the build there, so the config's
			// "build" is used only for the dry run.
			case "tests" -> {
				var tests = new JsonObject();
				tests.addProperty("module", string(config, "module"));
				tests.addProperty("task", string(config, "task"));
				tests.addProperty("debug", debug);
				if(config.has("env")) {
					tests.add("env", config.get("env"));
				}
				// The dry run shows only the configured task and its environment, without
				// `runTests`' task choice or test filters.
				if(dryRun) {
					var inv = new GradleRuns.Invocation();
					inv.options = plan(string(config, "build")).options();
					inv.tasks.add(string(config, "task"));
					inv.env.putAll(GradleRuns.env(config));
					yield dryGradle(inv);
				}
				yield runTests(tests);
			}
			default -> throw RequestError.invalid("unknown configuration kind " + kind);
		};
	}

	/** A run configuration given whole, or by its id. */
	private JsonObject config(JsonElement config) throws RequestError {
		// A string is matched against the id of each derived configuration, and the first match
		// wins; anything else fails with -32602.
		if(config != null && config.isJsonObject()) {
			return config.getAsJsonObject();
		}
		if(config != null && config.isJsonPrimitive()) {
			for(JsonElement c : RunConfigurations.derive(model, null)) {
				if(config.getAsString().equals(string(c.getAsJsonObject(), "id"))) {
					return c.getAsJsonObject();
				}
			}
			throw RequestError.invalid("no run configuration " + config.getAsString());
		}
		throw RequestError.invalid("run needs a config");
	}

	/**
	 * Describes the Gradle invocation without starting it; a missing Java home becomes JSON null.
	 */
	private static JsonObject dryGradle(GradleRuns.Invocation inv) {
		var result = new JsonObject();
		result.addProperty("rootDir", inv.options.projectDir.getAbsolutePath());
		var tasks = new JsonArray();
		inv.tasks.forEach(tasks::add);
		result.add("tasks", tasks);
		var args = new JsonArray();
		inv.args.forEach(args::add);
		result.add("args", args);
		result.addProperty("javaHome", inv.options.javaHome == null ? null : inv.options.javaHome.getAbsolutePath());
		var env = new JsonObject();
		inv.env.forEach(env::addProperty);
		result.add("env", env);
		return result;
	}

	/**
	 * Picks a free port for the debuggee's JDWP, starts a DAP session and answers with both at
	 * once. "snout/debugReady" follows when the output shows that the debuggee is listening.
	 */
	private JsonElement debugGradle(GradleRuns.Invocation inv, List<String> tasks, String testModule) throws Exception {
		int port = Launches.freePort();
		inv.debugTasks.addAll(tasks);
		inv.debugPort = port;
		int dapPort = Launches.startDebugSession(this);
		var attach = Launches.attachArguments(port, testModule == null ? null : Launches.jdtProject(model, testModule));
		var run = newRun();

		// Tells the client once, when the debuggee's JDWP port shows in the output.
		var ready = new java.util.concurrent.atomic.AtomicBoolean();
		inv.lineHook = line -> {
			// `compareAndSet` lets only the first matching line announce, even if output arrives
			// on several threads.
			if(GradleRuns.jdwpPort(line) > 0 && ready.compareAndSet(false, true)) {
				var p = new JsonObject();
				p.addProperty("runId", run.id);
				p.addProperty("dapPort", dapPort);
				p.add("attach", attach);
				notify("snout/debugReady", p);
			}
		};
		var result = start(inv, testModule, run);
		var debug = new JsonObject();
		debug.addProperty("dapPort", dapPort);
		debug.add("attach", attach);
		result.add("debug", debug);
		return result;
	}

	/**
	 * Lists Maven goals per build, one build after another, caching them like Gradle tasks; an
	 * unmatched "build" gives an empty list, not an error.
	 */
	private JsonElement mavenGoals(JsonObject params) throws Exception {
		String only = string(params, "build");
		boolean refresh = params.has("refresh") && params.get("refresh").getAsBoolean();
		var builds = new JsonArray();
		for(ProjectSync.Plan plan : plans.values()) {
			if(!plan.maven()) {
				continue;
			}
			if(only != null && !only.equals(plan.id())) {
				continue;
			}
			// Cached per build; a refresh asks again.
			if(refresh) {
				tasksCache.remove("maven:" + plan.id());
			}
			// The goal lister gets every module in the model, not only this build's.
			builds.add(tasksCache.computeIfAbsent("maven:" + plan.id(), k -> MavenGoals.of(plan, Modules.all(model))));
		}
		var result = new JsonObject();
		result.add("builds", builds);
		return result;
	}

	/**
	 * The reactor is every model module of this build, in model order; `inv.module` is the module
	 * whose path equals `modulePath`, or stays null when none does.
	 */
	private MavenRuns.Invocation maven(ProjectSync.Plan plan, String modulePath, JsonObject params) {
		var inv = new MavenRuns.Invocation();
		inv.plan = plan;
		var reactor = new ArrayList<Modules.Ref>();
		for(Modules.Ref m : Modules.all(model)) {
			if(!m.buildId().equals(plan.id())) {
				continue;
			}
			reactor.add(m);
			// If several modules share the path, the last one wins.
			if(modulePath != null && modulePath.equals(m.gradlePath())) {
				inv.module = m;
			}
		}
		inv.reactor = reactor;
		inv.args.addAll(GradleRuns.strings(array(params, "args")));
		inv.env.putAll(GradleRuns.env(params));
		inv.profiles.addAll(GradleRuns.strings(array(params, "profiles")));
		// An absent flag counts as false.
		inv.offline = params.has("offline") && params.get("offline").getAsBoolean();
		inv.skipTests = params.has("skipTests") && params.get("skipTests").getAsBoolean();
		inv.runDir = runDir;
		return inv;
	}

	/**
	 * The same flow as `start`, for Maven: the caller passes an already registered run, and the
	 * answer adds "tool" "maven" and lists goals as tasks.
	 */
	private JsonObject startMaven(MavenRuns.Invocation inv, String testModule, GradleRuns.Run run) {
		pool.submit(() -> {
			try {
				MavenRuns.execute(inv, run, this);
				if(testModule != null) {
					lastFailedTests.put(testModule, new ArrayList<>(run.failedTests));
				}
			} finally {
				runs.remove(run.id);
			}
		});
		var result = new JsonObject();
		result.addProperty("runId", run.id);
		result.addProperty("tool", "maven");
		var tasks = new JsonArray();
		inv.goals.forEach(tasks::add);
		result.add("tasks", tasks);
		return result;
	}

	/**
	 * Runs the module's "test" goal, with either a rerun filter from the last failures or the
	 * request's filter, and remembers failures under the module id.
	 */
	private JsonElement mavenTests(Modules.Ref module, JsonObject params) throws Exception {
		MavenRuns.Invocation inv = maven(plan(module.buildId()), module.gradlePath(), params);
		inv.goals.add("test");
		inv.tests = true;
		boolean rerunFailed = params.has("rerunFailed") && params.get("rerunFailed").getAsBoolean();
		if(rerunFailed) {
			List<String[]> failed = lastFailedTests.getOrDefault(module.id(), List.of());
			if(failed.isEmpty()) {
				throw RequestError.invalid("no failed tests to rerun in " + module.id());
			}
			// Fails first when nothing failed last time, so an empty rerun never starts Maven.
			inv.testFilter = MavenRuns.rerunFilter(failed);
		} else {
			inv.testFilter = MavenRuns.testFilter(params.has("filter") && params.get("filter").isJsonObject() ? params.getAsJsonObject("filter") : new JsonObject());
		}
		if(params.has("debug") && params.get("debug").getAsBoolean()) {
			inv.debugKind = "tests";
			return debugMaven(inv, module.id());
		}
		return startMaven(inv, module.id(), newRun());
	}

	/**
	 * Like `debugGradle`, but without a per-task list; the attach arguments name a project only
	 * when `inv.module` is set.
	 */
	private JsonElement debugMaven(MavenRuns.Invocation inv, String testModule) throws Exception {
		int port = Launches.freePort();
		inv.debugPort = port;
		int dapPort = Launches.startDebugSession(this);
		var attach = Launches.attachArguments(port, inv.module == null ? null : Launches.jdtProject(model, inv.module.id()));
		var run = newRun();
		var ready = new java.util.concurrent.atomic.AtomicBoolean();
		// Shared by the output hook and the port poller; `compareAndSet` makes the notification go
		// out once, whichever fires first.
		Runnable announce = () -> {
			if(ready.compareAndSet(false, true)) {
				var p = new JsonObject();
				p.addProperty("runId", run.id);
				p.addProperty("dapPort", dapPort);
				p.add("attach", attach);
				notify("snout/debugReady", p);
			}
		};
		// The debuggee is taken to be listening when its JDWP line shows in the output, or when the port can no longer
		// be bound here.
		inv.lineHook = line -> {
			if(GradleRuns.jdwpPort(line) > 0) {
				announce.run();
			}
		};
		// Polls every 250 ms until announced, until the run leaves `runs`, or for 30 minutes at
		// most. The run is registered before this starts, so the loop begins live.
		pool.submit(() -> {
			long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
			while(!ready.get() && runs.containsKey(run.id) && System.nanoTime() < deadline) {
				try {
					// Binding on loopback succeeds while the port is still free; the `IOException`
					// from a failed bind is taken to mean the debuggee now holds it.
					new java.net.ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()).close();
				} catch(IOException e) {
					announce.run();
				}
				try {
					Thread.sleep(250);
				} catch(InterruptedException e) {
					// An interrupt, such as from `shutdown`, ends polling without announcing.
					return;
				}
			}
		});
		// Started after the poller, with the same run the poller watches.
		var result = startMaven(inv, testModule, run);
		var debug = new JsonObject();
		debug.addProperty("dapPort", dapPort);
		debug.add("attach", attach);
		result.add("debug", debug);
		return result;
	}

	/**
	 * A null plan clears the bridge but leaves `imported` as it was.
	 */
	void bridge(ScalaBridge.Work work) {
		bridge = work;
		if(work != null) {
			imported = work.folderSet();
		}
	}

	void modelFile(Path file) {
		modelFile = file;
	}

	void attach(Readiness readiness) {
		this.readiness = readiness;
	}

	/**
	 * Tracks the editor's open files; messages without a resolvable document URI are ignored.
	 */
	void documentEvent(String method, JsonObject message) {
		JsonObject params = message.has("params") && message.get("params").isJsonObject() ? message.getAsJsonObject("params") : null;
		String uri = params == null ? null : string(object(params, "textDocument"), "uri");
		Path file = uri == null ? null : Readiness.path(uri);
		if(file == null) {
			return;
		}
		// Any method other than didOpen, such as didClose, removes the file.
		if("textDocument/didOpen".equals(method)) {
			openFiles.add(file);
		} else {
			openFiles.remove(file);
		}
	}

	void jdtlsReady() {
		Readiness r = readiness;
		if(r != null) {
			r.jdtlsReady();
		}
	}

	/**
	 * Passes the message through `Readiness` when one is attached, and returns it unchanged
	 * otherwise.
	 */
	JsonObject diagnostics(JsonObject message) {
		Readiness r = readiness;
		return r == null ? message : r.diagnostics(message);
	}

	/** The builds holding the modules of the open files. */
	private List<String> preferredBuilds() {
		// Maps the open files' modules to their build ids in first-seen order without repeats, and
		// is empty without `Readiness`; `ScalaBridge.run` reads it through a supplier.
		var out = new ArrayList<String>();
		Readiness r = readiness;
		if(r == null) {
			return out;
		}
		for(String module : r.modulesOf(openFiles)) {
			for(JsonElement m : array(model, "modules")) {
				var o = m.getAsJsonObject();
				if(module.equals(string(o, "id")) && string(o, "build") != null && !out.contains(string(o, "build"))) {
					out.add(string(o, "build"));
				}
			}
		}
		return out;
	}

	/**
	 * Does nothing when there are no generator jobs; otherwise marks their modules as generating
	 * before queueing the work.
	 */
	void startGenerators(Runnable recordInputs) {
		var jobs = Generators.jobs(model, plans);
		if(jobs.isEmpty()) {
			return;
		}
		var modules = new ArrayList<String>();
		// A module named by several jobs appears more than once; `Readiness` gets the list as
		// built.
		jobs.forEach(j -> modules.addAll(j.modules()));
		Readiness r = readiness;
		if(r != null) {
			r.generating(modules);
		}
		// The `finally` marks the modules ready even when a generator, the resync or the re-import
		// fails, so none stays stuck generating.
		scalaQueue.submit(() -> {
			try {
				Generators.runAll(jobs, log, verbose);
				Readiness now = readiness;
				if(now != null) {
					now.compiled(modules);
				}
				var resynced = new ArrayList<JsonObject>();
				for(var job : jobs) {
					if(job.plan().maven()) {
						// Maven builds are synced again for the source folders the generators made.
						resynced.add(ProjectSync.syncOne(job.plan(), log));
					}
				}
				if(!resynced.isEmpty()) {
					merge(resynced, "generating sources", recordInputs);
				}
				// Only Gradle builds need the re-import; it waits up to 30 minutes, and a timeout
				// is logged by the catch below.
				if(jobs.stream().anyMatch(j -> !j.plan().maven())) {
					reimport("sources were generated").get(30, TimeUnit.MINUTES);
				}
			} catch(Exception | LinkageError e) {
				log.println("snout-engine: the source generators failed: " + SnoutEngine.describe(e));
			} finally {
				Readiness now = readiness;
				if(now != null) {
					now.ready(modules);
				}
			}
		});
	}

	/**
	 * Compiles every build and unit without a run, so progress goes only to the log.
	 */
	void startScala(int parallel) {
		scalaQueue.submit(() -> {
			try {
				compileScala(ScalaBridge.Selection.all(), parallel, null);
			} catch(Exception | LinkageError e) {
				log.println("snout-engine: the Scala bridge failed: " + SnoutEngine.describe(e));
			}
		});
	}

	/**
	 * Works out which units and builds the changed files touch, compiles them under a new run on
	 * the Scala queue, and waits for the result unless this is a notification.
	 */
	private JsonElement scalaChanged(JsonObject params, boolean notification) throws Exception {
		List<Path> files = new ArrayList<>();
		// A missing "files" array means no files, which selects everything below.
		for(JsonElement f : array(params, "files") == null ? new JsonArray() : array(params, "files")) {
			files.add(toPath(f.getAsString()));
		}
		var done = new CompletableFuture<JsonObject>();
		scalaQueue.submit(() -> {
			try {
				ScalaBridge.Work work = work();
				var units = new LinkedHashSet<String>();
				var builds = new LinkedHashSet<String>();
				if(files.isEmpty()) {
					// With no files, every unit and every build is compiled.
					work.units.forEach(u -> units.add(u.key));
					builds.addAll(work.builds());
				} else {
					for(ScalaBridge.Unit u : ScalaBridge.unitsHolding(work, files)) {
						units.add(u.key);
						u.users.forEach(c -> builds.add(c.buildId));
					}
					builds.addAll(ScalaBridge.buildsHolding(work, files));
				}
				var run = newRun();
				done.complete(compileScala(new ScalaBridge.Selection(builds, builds, units), ProjectSync.defaultParallelism(), run));
			} catch(Exception | LinkageError e) {
				// Nothing reads a notification's future, so its failure is logged here.
				if(notification) {
					log.println("snout-engine: snout/scalaChanged failed: " + SnoutEngine.describe(e));
				}
				done.completeExceptionally(e);
			}
		});
		// A notification gets no answer, so nothing waits for the compile.
		if(notification) {
			return null;
		}
		try {
			// This blocks a pool thread until the queued compile ends, behind any earlier jobs on
			// the Scala queue.
			return done.get();
		} catch(java.util.concurrent.ExecutionException e) {
			// Unwrapping keeps a `RequestError`'s own code; a non-`Exception` cause such as a
			// `LinkageError` is wrapped and answered as -32603.
			throw e.getCause() instanceof Exception x ? x : new IOException(e.getCause());
		}
	}

	/** The Scala plan, made on first use. */
	private ScalaBridge.Work work() throws IOException {
		// Both callers run on the Scala queue thread, so the plan is made at most once and never
		// concurrently.
		if(bridge == null) {
			ScalaBridge.Work work = ScalaBridge.plan(model, plans.values(), null);
			ScalaBridge.annotate(work);
			bridge(work);
		}
		return bridge;
	}

	/**
	 * Compiles the selected builds and units, reports progress to `Readiness`, queues jdtls
	 * refreshes as each one finishes and waits for them. With a run, it also streams output to the
	 * client and ends that run.
	 */
	private JsonObject compileScala(ScalaBridge.Selection selection, int parallel, GradleRuns.Run run) throws Exception {
		long start = System.nanoTime();
		ScalaBridge.Work work = work();
		Readiness r = readiness;
		var problems = new ConcurrentHashMap<String, BuildProblems>();
		var outputs = new ConcurrentHashMap<String, LineOutput>();
		var refreshed = new ArrayList<CompletableFuture<Void>>();
		var builds = new JsonArray();
		List<String> selected = new ArrayList<>();
		// A null build set in the selection means all builds.
		for(String b : work.builds()) {
			if(selection.builds() == null || selection.builds().contains(b)) {
				selected.add(b);
			}
		}
		// A unit compiles when it is active and either forced or used by a selected build.
		List<ScalaBridge.Unit> units = work.units.stream()
				.filter(u -> u.active && (selection.forcedUnits().contains(u.key)
						|| u.users.stream().anyMatch(c -> selected.contains(c.buildId))))
				.toList();
		// Nothing to compile: the run finishes at once.
		if(selected.isEmpty() && units.isEmpty()) {
			JsonObject result = new JsonObject();
			result.addProperty("runId", run == null ? null : run.id);
			result.add("builds", builds);
			result.addProperty("millis", 0);
			// The run leaves `runs` before being finished, so a late cancel no longer finds it.
			if(run != null) {
				runs.remove(run.id);
				GradleRuns.finish(run, this, "success", null, null);
			}
			return result;
		}
		// Only background compiles log here; a compile with a run streams to the client instead.
		if(run == null) {
			log.println("snout-engine: compiling Scala in " + selected.size() + " build(s)"
					+ (units.isEmpty() ? "" : ", " + units.size() + " shared folder unit(s) once") + ", in the background");
		}
		if(r != null) {
			for(ScalaBridge.Unit u : units) {
				r.compiling(List.of(u.module(model)), work.lastMillis("units", u.key));
			}
			for(String b : selected) {
				// For example, a build that last took 4000 ms, using a shared unit compiling now
				// that last took 1500 ms, expects 5500 ms; a build with no past time stays at 0.
				long expected = work.lastMillis("builds", b);
				// A build's expected time includes the shared units it uses which compile now.
				for(ScalaBridge.Unit u : work.unitsOf(b)) {
					if(units.contains(u) && work.lastMillis("units", u.key) > 0 && expected > 0) {
						expected += work.lastMillis("units", u.key);
					}
				}
				r.compiling(work.modulesOf(b), expected);
			}
		}
		// Each finished unit or build marks its modules compiled and queues a refresh. An
		// up-to-date result refreshes no folders, but its modules still go ready once the batch
		// drains.
		var listener = new ScalaBridge.Listener() {

			@Override
			public void unitFinished(ScalaBridge.Unit u, ScalaBridge.Result result) {
				String module = u.module(model);
				log.println("snout-engine: " + (result.upToDate
						? "the shared Scala of " + module + " is up to date"
						: "compiled the shared Scala of " + module + " once for " + u.users.size() + " compile(s) in " + result.compileMillis + " ms") + (result.error == null ? "" : "; " + result.error));
				var folders = new ArrayList<String>();
				u.folders.forEach(f -> folders.add(f.classesDir().toString()));
				// The refresh covers the unit's class folders; its module stands for the unit in
				// `Readiness`.
				refreshed.add(bridged(folders, List.of(module), !result.upToDate));
			}

			@Override
			public void buildFinished(String b, ScalaBridge.Result result) {
				log.println("snout-engine: " + (result.upToDate
						? "Scala in " + b + " is up to date"
						: "compiled Scala in " + b + " (" + String.join(" ", result.tasks) + ") in " + result.compileMillis + " ms") + (result.error == null ? "" : "; the compile failed: " + result.error));
				refreshed.add(bridged(work.classFolders(b), work.modulesOf(b), !result.upToDate));
			}
		};
		Map<String, ScalaBridge.Result> results;
		try {
			// Without a run, output goes to the log only when verbose, and is discarded otherwise.
			// With a run, each build's lines feed both its problem collector and the client's
			// stdout.
			results = ScalaBridge.run(work, selection, parallel, this::preferredBuilds, listener,
					b -> {
				if(run == null) {
					return verbose ? log : null;
				}
				BuildProblems found = problems.computeIfAbsent(b, k -> new BuildProblems());
				// `computeIfAbsent` gives each build exactly one `LineOutput` and one problem
				// collector, however often the bridge asks.
				return outputs.computeIfAbsent(b, k -> new LineOutput(line -> {
					found.accept(line);
					GradleRuns.output(run, this, "stdout", line);
				}));
			});
		} catch(Exception e) {
			// A compile that throws still ends its run, so the client learns it finished.
			if(run != null) {
				runs.remove(run.id);
				GradleRuns.finish(run, this, "failed", SnoutEngine.describe(e), null);
			}
			// The run is finished as failed before rethrowing, so the client learns the run has
			// ended.
			throw e;
		} finally {
			// Closes every build's output, whether the compile returned or threw.
			outputs.values().forEach(LineOutput::close);
		}
		for(var e : results.entrySet()) {
			var b = new JsonObject();
			b.addProperty("build", e.getKey());
			b.addProperty("millis", e.getValue().millis);
			b.addProperty("compileMillis", e.getValue().compileMillis);
			var tasks = new JsonArray();
			e.getValue().tasks.forEach(tasks::add);
			b.add("tasks", tasks);
			b.addProperty("upToDate", e.getValue().upToDate);
			b.addProperty("error", e.getValue().error);
			builds.add(b);
		}
		// The model is written after every compile that gets this far, even when nothing changed.
		writeModel();
		// New class folders need jdtls to import the projects again.
		Set<String> now = work.folderSet();
		// Updating `imported` first means the next compile re-imports only when the folders change
		// again.
		if(!now.equals(imported)) {
			imported = now;
			refreshed.add(reimport("the Scala class folders changed"));
		}
		// Each refresh gets up to 10 minutes; a timeout or failure is logged, and the compile
		// result is still returned.
		for(var f : refreshed) {
			try {
				f.get(10, TimeUnit.MINUTES);
			} catch(java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
				log.println("snout-engine: jdtls did not take the new Scala classes: " + SnoutEngine.describe(e));
			}
		}
		long millis = (System.nanoTime() - start) / 1_000_000;
		// The count of builds whose result carries an error.
		long failed = results.values().stream().filter(x -> x.error != null).count();
		if(run == null) {
			log.println("snout-engine: compiled Scala in " + results.size() + " build(s) in " + millis + " ms" + (failed == 0 ? "" : "; " + failed + " build(s) failed to compile"));
		}
		var result = new JsonObject();
		if(run != null) {
			// Problems from all builds are pooled, and the `LinkedHashSet` drops duplicates while
			// keeping first-seen order.
			var all = new ArrayList<BuildProblems.Problem>();
			problems.values().forEach(bp -> all.addAll(bp.finish()));
			var p = new JsonObject();
			p.addProperty("runId", run.id);
			p.add("problems", BuildProblems.toJson(new ArrayList<>(new LinkedHashSet<>(all))));
			notify("snout/buildProblems", p);
			runs.remove(run.id);
			// The run fails when any build failed to compile.
			GradleRuns.finish(run, this, failed > 0 ? "failed" : "success", null, null);
			result.addProperty("runId", run.id);
		}
		result.add("builds", builds);
		result.addProperty("millis", millis);
		return result;
	}

	/** Queues a refresh of compiled class folders in jdtls. */
	private CompletableFuture<Void> bridged(List<String> folders, List<String> modules, boolean changed) {
		// Several calls may queue drains that find the queue empty, since one drain takes
		// everything pending; the returned future completes when the batch holding this entry is
		// done.
		Readiness r = readiness;
		if(r != null) {
			r.compiled(modules);
		}
		var p = new Pending(folders, modules, changed, null);
		pending.add(p);
		refresher.submit(this::drain);
		return p.done;
	}

	/**
	 * A re-import entry has no folders or modules; "changed" only keeps it in the folder filter,
	 * which adds nothing.
	 */
	private CompletableFuture<Void> reimport(String why) {
		var p = new Pending(List.of(), List.of(), true, why);
		pending.add(p);
		refresher.submit(this::drain);
		return p.done;
	}

	/**
	 * One queued refresh: class folders to reread, modules to mark ready afterwards, an optional
	 * re-import reason, and a future completed by `drain`.
	 */
	private record Pending(List<String> folders, List<String> modules, boolean changed, String reimport,
			CompletableFuture<Void> done) {
		Pending(List<String> folders, List<String> modules, boolean changed, String reimport) {
			this(folders, modules, changed, reimport, new CompletableFuture<>());
		}
	}

	/**
	 * Filled from any thread and emptied only by `drain`, which runs on the single `refresher`
	 * thread.
	 */
	private final java.util.concurrent.ConcurrentLinkedQueue<Pending> pending = new java.util.concurrent.ConcurrentLinkedQueue<>();

	/** Takes every pending refresh as one batch: a re-import if any asked for one, then the changed class folders. */
	private void drain() {
		// Waits for jdtls without a time limit. It re-imports once if any entry asked for it, then
		// refreshes the folders of changed entries, then builds the workspace.
		var batch = new ArrayList<Pending>();
		Pending p;
		while((p = pending.poll()) != null) {
			batch.add(p);
		}
		// An earlier drain already took these entries.
		if(batch.isEmpty()) {
			return;
		}
		try {
			Jdtls j = jdtls;
			if(j != null) {
				j.ready().get();
				long start = System.nanoTime();
				// However many entries asked for a re-import, it happens once, and the first
				// reason is the one logged.
				String why = batch.stream().map(Pending::reimport).filter(Objects::nonNull).findFirst().orElse(null);
				if(why != null) {
					executeCommand("snout.reimport", new JsonArray(), 600);
					log.println("snout-engine: imported the projects into jdtls again (" + why + ")");
				}
				var folders = new JsonArray();
				// Only entries whose compile actually changed something contribute folders.
				batch.stream().filter(Pending::changed).forEach(p2 -> p2.folders().forEach(folders::add));
				if(!folders.isEmpty()) {
					executeCommand("snout.refreshClassFolders", folders, 120);
					SpringSupport s = spring;
					if(s != null) {
						s.scalaCompiled();
					}
				}
				if(why != null || !folders.isEmpty()) {
					// The workspace build runs only when a re-import or a folder refresh happened.
					j.request("java/buildWorkspace", new JsonPrimitive(false)).get(30, TimeUnit.MINUTES);
					log.println("snout-engine: jdtls read " + folders.size() + " Scala class folder(s) and built in " + (System.nanoTime() - start) / 1_000_000 + " ms");
				}
			}
		} catch(Exception e) {
			log.println("snout-engine: could not refresh the Scala class folders in jdtls: " + SnoutEngine.describe(e));
			// `executeCommand`'s timeout message contains "timed out", which triggers a thread
			// dump of jdtls.
			if(String.valueOf(e.getMessage()).contains("timed out")) {
				logThreadDump();
			}
		} finally {
			Readiness r = readiness;
			List<String> modules = new ArrayList<>();
			batch.forEach(p2 -> modules.addAll(p2.modules()));
			if(r != null) {
				r.ready(modules);
			}
			// Futures complete even when jdtls was missing or failed, so nothing waiting on them
			// hangs.
			batch.forEach(p2 -> p2.done().complete(null));
		}
	}

	/**
	 * Holding the model's monitor keeps `merge` from changing the model while it is serialized; a
	 * write failure is only logged.
	 */
	private void writeModel() {
		Path file = modelFile;
		if(file == null) {
			return;
		}
		synchronized(model) {
			try {
				Lsp.writeAtomically(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(model));
			} catch(IOException e) {
				log.println("snout-engine: could not write the model: " + SnoutEngine.describe(e));
			}
		}
	}

	/**
	 * Ids without a known plan are skipped; if none remain, nothing is logged or merged.
	 */
	void resyncLater(Set<String> builds, ProjectSync.Options options, Runnable recordInputs) {
		scalaQueue.submit(() -> {
			try {
				List<ProjectSync.Plan> wanted = plans.values().stream().filter(p -> builds.contains(p.id())).toList();
				if(wanted.isEmpty()) {
					return;
				}
				log.println("snout-engine: syncing " + wanted.size() + " build(s) again in the background: " + String.join(", ", builds));
				List<JsonObject> entries = ProjectSync.lanes(wanted, options.parallel, plan -> ProjectSync.syncOne(plan, options.log));
				merge(entries, "the background sync", recordInputs);
			} catch(Exception | LinkageError e) {
				log.println("snout-engine: the background sync failed: " + SnoutEngine.describe(e));
			}
		});
	}

	/** Waits for the builds still syncing at the start, then merges them on the Scala queue. */
	void lateBuilds(java.util.Collection<CompletableFuture<JsonObject>> late, Runnable recordInputs) {
		// The waiting happens on the pool, so the Scala queue stays free until every sync has
		// settled. A failed sync is logged and skipped; an interrupt drops all the results.
		pool.submit(() -> {
			var entries = new ArrayList<JsonObject>();
			for(var f : late) {
				try {
					entries.add(f.get());
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				} catch(java.util.concurrent.ExecutionException e) {
					log.println("snout-engine: a build's sync failed: " + SnoutEngine.describe(e.getCause()));
				}
			}
			// The merge is queued so that it does not overlap a compile or another merge.
			scalaQueue.submit(() -> {
				try {
					merge(entries, "the builds still syncing at the start", recordInputs);
				} catch(Exception | LinkageError e) {
					log.println("snout-engine: the builds still syncing at the start did not join: " + SnoutEngine.describe(e));
				}
			});
		});
	}

	/**
	 * Puts freshly synced builds into the model by id, replacing a placeholder or a build which changed. A failed sync
	 * does not replace a build which had synced.
	 */
	private void merge(List<JsonObject> entries, String what, Runnable recordInputs) throws Exception {
		// Entries whose id matches no build in the model are ignored. `recordInputs` runs even
		// when nothing changed; a change triggers a replan, a model write, a re-import and a
		// compile of the changed builds.
		var changed = new ArrayList<String>();
		synchronized(model) {
			JsonArray all = model.getAsJsonArray("gradleBuilds");
			for(JsonObject fresh : entries) {
				for(int i = 0; i < all.size(); i++) {
					JsonObject old = all.get(i).getAsJsonObject();
					if(!string(old, "id").equals(string(fresh, "id"))) {
						continue;
					}
					String was = string(old, "status");
					boolean placeholder = "syncing".equals(was);
					// For example, an old build with status "ok" and a fresh "failed" sync is
					// kept; only a "late" mark is swapped for the fresh error and reason.
					if("failed".equals(string(fresh, "status")) && !"failed".equals(was) && !placeholder) {
						if(old.has("late")) {
							old.remove("late");
							old.add("error", fresh.get("error"));
							old.add("reason", fresh.get("reason"));
							changed.add(string(fresh, "id"));
						}
						break;
					}
					// A placeholder is always replaced; otherwise the build is replaced only when
					// its canonical hash differs.
					if(placeholder || !ScalaBridge.canonicalHash(old).equals(ScalaBridge.canonicalHash(fresh))) {
						all.set(i, fresh);
						changed.add(string(fresh, "id"));
					}
				}
			}
			// The model is reassembled only after a replacement, still under the lock.
			if(!changed.isEmpty()) {
				ProjectModel.assemble(model);
			}
		}
		// Runs outside the lock, after every entry is handled.
		recordInputs.run();
		if(changed.isEmpty()) {
			log.println("snout-engine: " + what + " found nothing new");
			return;
		}
		log.println("snout-engine: " + what + " changed " + String.join(", ", changed));
		// The saved bridge state is reused only when a bridge already existed.
		ScalaBridge.Work work = ScalaBridge.plan(model, plans.values(), bridge == null ? null : bridgeState);
		ScalaBridge.annotate(work);
		bridge = work;
		Readiness r = readiness;
		if(r != null) {
			r.model(model);
		}
		writeModel();
		// Set before the re-import, so the compile below does not ask for a second one.
		imported = work.folderSet();
		reimport(what + " changed " + String.join(", ", changed)).get(10, TimeUnit.MINUTES);
		// Compiles only the changed builds, with no forced units and without a run, so its
		// progress goes to the log.
		compileScala(new ScalaBridge.Selection(new LinkedHashSet<>(changed), Set.of(), Set.of()), ProjectSync.defaultParallelism(), null);
		notify("snout/modelChanged", new JsonObject());
	}

	void bridgeState(Path file) {
		bridgeState = file;
	}

	void verbose(boolean verbose) {
		this.verbose = verbose;
	}

	JsonObject model() {
		return model;
	}

	PrintStream log() {
		return log;
	}

	Path runDir() {
		return runDir;
	}

	/**
	 * The sibling of the run directory: "/x/run" gives "/x/workspace".
	 */
	Path workspaceDir() {
		return runDir.resolveSibling("workspace");
	}

	ExecutorService pool() {
		return pool;
	}

	/**
	 * Lets code outside this class make runs that `cancel` can reach; they must be removed with
	 * `unregister`.
	 */
	GradleRuns.Run register() {
		return newRun();
	}

	/**
	 * Removes the run without finishing it; ending the run is left to the caller.
	 */
	void unregister(GradleRuns.Run run) {
		runs.remove(run.id);
	}

	/** Logs what jdtls's threads are doing, after a call to it timed out. */
	private void logThreadDump() {
		// Allows 30 seconds; a string answer is printed as text, and any other answer as JSON.
		try {
			JsonElement dump = executeCommand("snout.threadDump", new JsonArray(), 30);
			log.println("snout-engine: jdtls's threads:\n" + (dump != null && dump.isJsonPrimitive() ? dump.getAsString() : dump));
		} catch(Exception e) {
			log.println("snout-engine: could not list jdtls's threads: " + SnoutEngine.describe(e));
		}
	}

	/**
	 * The wait for readiness and the request each get the full timeout, so a call can take up to
	 * twice `timeoutSeconds`; a timeout or failure becomes -32603 naming the command.
	 */
	JsonElement executeCommand(String command, JsonArray arguments, int timeoutSeconds) throws Exception {
		Jdtls j = jdtls;
		if(j == null) {
			throw new RequestError(-32603, "jdtls is not running");
		}
		try {
			j.ready().get(timeoutSeconds, TimeUnit.SECONDS);
			JsonObject params = new JsonObject();
			params.addProperty("command", command);
			params.add("arguments", arguments);
			return j.request("workspace/executeCommand", params).get(timeoutSeconds, TimeUnit.SECONDS);
		} catch(java.util.concurrent.TimeoutException e) {
			throw new RequestError(-32603, command + " timed out after " + timeoutSeconds + " s");
		} catch(java.util.concurrent.ExecutionException e) {
			throw new RequestError(-32603, command + " failed: " + e.getCause().getMessage());
		}
	}

	/**
	 * The same waits and error mapping as `executeCommand`, for any jdtls method.
	 */
	JsonElement jdtlsRequest(String method, JsonElement params, int timeoutSeconds) throws Exception {
		Jdtls j = jdtls;
		if(j == null) {
			throw new RequestError(-32603, "jdtls is not running");
		}
		try {
			j.ready().get(timeoutSeconds, TimeUnit.SECONDS);
			return j.request(method, params).get(timeoutSeconds, TimeUnit.SECONDS);
		} catch(java.util.concurrent.TimeoutException e) {
			throw new RequestError(-32603, method + " timed out after " + timeoutSeconds + " s");
		} catch(java.util.concurrent.ExecutionException e) {
			throw new RequestError(-32603, method + " failed: " + e.getCause().getMessage());
		}
	}

	/**
	 * A null id is allowed only when there is exactly one build, for example "name the build: one
	 * of [a, b]" otherwise. A plan missing its JDK is refused here, unlike in `tasksOf`.
	 */
	ProjectSync.Plan plan(String buildId) throws RequestError {
		ProjectSync.Plan plan;
		if(buildId == null) {
			if(plans.size() != 1) {
				throw RequestError.invalid("name the build: one of " + plans.keySet());
			}
			plan = plans.values().iterator().next();
		} else {
			plan = plans.get(buildId);
			if(plan == null) {
				throw RequestError.invalid("no build " + buildId + "; the builds are " + plans.keySet());
			}
		}
		if(plan.needsJdk() != null) {
			throw new RequestError(-32603, plan.id() + ": Needs JDK " + plan.needsJdk() + ", which isn't installed");
		}
		return plan;
	}

	/**
	 * Fails with -32602 when the id is null or matches no module in the model.
	 */
	Modules.Ref module(String id) throws RequestError {
		if(id == null) {
			throw RequestError.invalid("name the module");
		}
		Modules.Ref ref = Modules.find(model, id);
		if(ref == null) {
			throw RequestError.invalid("no module " + id);
		}
		return ref;
	}

	/**
	 * When both are given, "uri" wins over "path".
	 */
	private static Path path(JsonObject params) throws RequestError {
		String uri = string(params, "uri");
		String path = string(params, "path");
		if(uri != null) {
			return toPath(uri);
		}
		if(path != null) {
			return Path.of(path);
		}
		throw RequestError.invalid("give a uri or a path");
	}

	/** Takes a {@code file:} URI or a plain path. */
	static Path toPath(String uriOrPath) {
		if(uriOrPath.startsWith("file:")) {
			return Path.of(URI.create(uriOrPath));
		}
		return Path.of(uriOrPath);
	}

	/**
	 * A blank value counts as missing.
	 */
	private static String required(JsonObject o, String key) throws RequestError {
		String value = string(o, key);
		if(value == null || value.isBlank()) {
			throw RequestError.invalid("missing " + key);
		}
		return value;
	}

	static JsonObject object(JsonObject o, String key) {
		return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}

	/**
	 * Absent keys and JSON null give null; numbers and booleans come back as their text.
	 */
	static String string(JsonObject o, String key) {
		if(o == null) {
			return null;
		}
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/**
	 * Null when the object or key is absent, or when the value is not an array.
	 */
	static JsonArray array(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}
}
