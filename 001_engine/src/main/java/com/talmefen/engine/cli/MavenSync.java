/*
 * Turns a Maven build into JSON shaped like a Gradle sync. run loads settings and user properties,
 * merges the profiles forced in .mvn/maven.config and the options, then walks the root POM and its
 * <modules> breadth-first, building each effective model with Maven's DefaultModelBuilder. A
 * Reactor serves as the Aether workspace reader and feeds the Resolver that finds parents and
 * imported POMs. It is filled first by a literal scan of the POMs and then with each built model,
 * so sibling modules resolve to their output directories rather than to repository jars. For each
 * module not packaged as pom, project resolves the dependency graph once into a Resolved, and both
 * source sets take their classpaths and graphs from that one result. Compiler levels, toolchains,
 * generated roots and Spring Boot data come from the effective model's plugin configuration
 * through the small XML and property helpers near the end.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.talmefen.engine.sync.ProjectModelBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.maven.model.Activation;
import org.apache.maven.model.ActivationProperty;
import org.apache.maven.model.Build;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.model.Profile;
import org.apache.maven.model.Resource;
import org.apache.maven.model.building.DefaultModelBuilder;
import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.FileModelSource;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.building.ModelBuildingResult;
import org.apache.maven.model.building.ModelProblem;
import org.apache.maven.model.building.ModelSource;
import org.apache.maven.model.resolution.InvalidRepositoryException;
import org.apache.maven.model.resolution.ModelResolver;
import org.apache.maven.model.resolution.UnresolvableModelException;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactType;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.artifact.DefaultArtifactType;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.util.graph.manager.DependencyManagerUtils;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;

/**
 * Reads a Maven build through Maven's own model builder and the Aether resolver, and reports its
 * modules, source sets, classpaths and dependency graphs as JSON.
 */
final class MavenSync {
	/**
	 * Central's URL. central() builds the repository from it, and repositories() appends that
	 * repository to any POM's list that has no repository with id central.
	 */
	static final String CENTRAL = "https://repo.maven.apache.org/maven2";

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private MavenSync() {
	}

	/** Options for {@link #run}. */
	static final class Options {
		/** The root of the build. */
		File rootDir;
		/** The Java home reported as {@code gradleJavaHome}. */
		File javaHome;
		/** The JDKs found on the machine, used to work out toolchains. */
		List<JavaHomes.Jdk> jdks = List.of();
		/** Resolve without the network. */
		boolean offline;
		/** Resolve the sources of every dependency as well. */
		boolean sources = true;
		/** Extra profiles, with the same {@code !}, {@code -} and {@code +} prefixes as {@code -P}. */
		List<String> profiles = List.of();
		/** Extra user properties. */
		Map<String, String> properties = Map.of();
	}

	/**
	 * One module: its POM, and the effective model Maven built for it.
	 */
	static final class Module {
		/**
		 * Canonical POM file; run skips a POM whose canonical path it has already seen, so each
		 * module appears once.
		 */
		File pom;
		/**
		 * The effective model, after parents, profiles, interpolation and plugin processing have
		 * been applied by the builder.
		 */
		Model model;
		/**
		 * Kept for its raw models and active profile lists, which project reads for resync
		 * triggers and maven reads for the profile report.
		 */
		ModelBuildingResult result;
		/** The module's path, {@code :} for the root. */
		String path;
		/**
		 * Non-warning problems from a build that succeeded; they end up in the project's errors
		 * array.
		 */
		final List<String> problems = new ArrayList<>();
	}

	/**
	 * The root POM is queued first, and failing to build it throws, so the first module in the
	 * list is the root whenever any module is built; Reactor.add and the path naming both depend
	 * on that order.
	 */
	static JsonObject run(Options options) throws IOException {
		// Measured with nanoTime so syncMillis is an elapsed duration; dividing by 1_000_000
		// turns, for example, 2_500_000_000 ns into 2500 ms.
		long start = System.nanoTime();
		// Canonical, so the root POM comparison in the catch block matches the canonical path
		// computed for each queued POM.
		File root = options.rootDir.getCanonicalFile();
		MavenEnv env = MavenEnv.load(options.offline);
		Properties user = userProperties(root, options);
		// Settings-activated profiles come first; forced ones are appended after them.
		List<String> active = new ArrayList<>(env.activeSettingsProfiles());
		List<String> inactive = new ArrayList<>();
		for (String p : profiles(root, options)) {
			// A leading ! or - turns a profile off, while + or no prefix turns it on, so "-P
			// !a,+b,c" gives inactive [a] and adds b and c to the active list.
			if (p.startsWith("!") || p.startsWith("-")) {
				inactive.add(p.substring(1));

			} else if (p.startsWith("+")) {
				active.add(p.substring(1));

			} else {
				active.add(p);
			}
		}
		// The session carries the user properties, so resolution sees the same -D values as model
		// building.
		DefaultRepositorySystemSession session = env.session(user);
		Reactor reactor = new Reactor();
		// The scan runs before any model is built, so a parent or imported POM that is a sibling
		// module can already be found by its literal coordinates.
		reactor.scan(root);
		// Installing the reactor as workspace reader makes Aether ask it first for sibling
		// artifacts and POMs.
		session.setWorkspaceReader(reactor);
		RepositorySystem system = MavenEnv.system();
		DefaultModelBuilder builder = new DefaultModelBuilderFactory().newInstance();
		// Central passed through newResolutionRepositories, which applies the session's mirror,
		// proxy and authentication settings; each Resolver starts from a copy of this list.
		List<RemoteRepository> base = system.newResolutionRepositories(session, List.of(central()));
		// Converted once and shared by every module's build request.
		List<Profile> settingsProfiles = settingsProfiles(env);

		// Build a POM and everything it names in <modules>. A module other than the root that does not
		// load is reported, not fatal.
		List<Module> modules = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		Deque<File> queue = new ArrayDeque<>();
		Set<String> seen = new LinkedHashSet<>();
		queue.add(new File(root, "pom.xml"));
		while (!queue.isEmpty()) {
			// Canonicalized before the seen check, so "a/../b/pom.xml" and "b/pom.xml" count as
			// one module; a path that is not a regular file is skipped without an error.
			File pom = queue.removeFirst().getCanonicalFile();
			if (!seen.add(pom.getPath()) || !pom.isFile()) {
				continue;
			}
			Module m = new Module();
			m.pom = pom;
			DefaultModelBuildingRequest request = new DefaultModelBuildingRequest();
			request.setPomFile(pom);
			// Minimal validation keeps lesser POM mistakes from failing the build; only the
			// problems the builder still reports as errors are collected.
			request.setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL);
			// Plugin processing makes the effective model carry lifecycle plugins and expanded
			// configuration, which the compiler, helper, toolchain and generator lookups read.
			request.setProcessPlugins(true);
			// Single-phase building returns a complete effective model from one build call.
			request.setTwoPhaseBuilding(false);
			request.setLocationTracking(true);
			request.setSystemProperties(env.systemProperties());
			request.setUserProperties(user);
			request.setActiveProfileIds(active);
			request.setInactiveProfileIds(inactive);
			request.setProfiles(settingsProfiles);
			// Each module gets its own Resolver because addRepository grows its list with the
			// repositories that this POM's parents and imports declare.
			request.setModelResolver(new Resolver(system, session, base, reactor));
			try {
				m.result = builder.build(request);
				m.model = m.result.getEffectiveModel();
				for (ModelProblem p : m.result.getProblems()) {
					// Warnings are dropped; errors and fatal problems are reported as module
					// problems.
					if (p.getSeverity() != ModelProblem.Severity.WARNING) {
						m.problems.add(describe(p));
					}
				}
			} catch (ModelBuildingException e) {
				// Failed builds carry their problems on the exception, filtered the same way as in
				// a successful build.
				List<String> problems = new ArrayList<>();
				for (ModelProblem p : e.getProblems()) {
					if (p.getSeverity() != ModelProblem.Severity.WARNING) {
						problems.add(describe(p));
					}
				}
				// If we cannot read the root POM there is nothing to report a build from.
				if (pom.equals(new File(root, "pom.xml").getCanonicalFile())) {
					throw new IOException("The POM cannot be read: " + String.join("; ", problems), e);
				}
				// A failed child module is reported once in the build's errors and gets no project
				// entry.
				errors.add(pom + ": " + String.join("; ", problems));
				continue;
			}
			// The root is ":", every other module is named by its artifactId.
			m.path = modules.isEmpty() ? ":" : ":" + m.model.getArtifactId();
			modules.add(m);
			// Registered right after building, so modules built later resolve this one as a
			// workspace artifact by groupId:artifactId.
			reactor.add(m.model, pom);
			// Module entries are relative to this POM's directory.
			for (String child : m.model.getModules()) {
				File f = new File(pom.getParentFile(), child);
				// A directory entry means its pom.xml; any other entry is taken as the POM file
				// itself, and a missing one is skipped when dequeued.
				queue.add(f.isDirectory() ? new File(f, "pom.xml") : f);
			}
		}

		// Every module's POM, for the resync triggers.
		List<File> poms = new ArrayList<>();
		// Every built module's POM, passed to project so its resyncTriggers list the whole build
		// and outside POMs are added only when not already listed.
		modules.forEach(m -> poms.add(m.pom));

		JsonArray projects = new JsonArray();
		for (Module m : modules) {
			// The shared errors list is passed on, so processor path failures during project land
			// among the build-level errors.
			projects.add(project(m, root, options, env, session, system, reactor, poms, errors));
		}

		// One build, in the same shape as a Gradle sync.
		JsonObject build = new JsonObject();
		// The build is named after the root module's artifactId.
		build.addProperty("name", modules.get(0).model.getArtifactId());
		build.addProperty("kind", "root");
		build.addProperty("rootDir", root.getAbsolutePath());
		build.add("projects", projects);
		JsonArray errs = new JsonArray();
		errors.forEach(errs::add);
		build.add("errors", errs);

		JsonObject out = new JsonObject();
		out.addProperty("tool", "maven");
		out.addProperty("rootDir", root.getAbsolutePath());
		// The Maven version comes from the wrapper configuration under the root.
		out.addProperty("mavenVersion", MavenHome.wrapperVersion(root));
		// Gradle-only keys are written as explicit JSON nulls, keeping the object in the same
		// shape as a Gradle sync.
		out.addProperty("gradleVersion", (String) null);
		out.addProperty("gradleJavaHome", options.javaHome == null ? null : options.javaHome.getAbsolutePath());
		out.addProperty("localRepository", env.localRepository.toString());
		JsonArray builds = new JsonArray();
		builds.add(build);
		out.add("builds", builds);
		// Nanoseconds to whole milliseconds, truncated.
		out.addProperty("syncMillis", (System.nanoTime() - start) / 1_000_000L);
		return out;
	}

	private static String describe(ModelProblem p) {
		String where = p.getSource() == null || p.getSource().isEmpty() ? ""
				: (new File(p.getSource()).getName() + (p.getLineNumber() > 0 ? ":" + p.getLineNumber() : "") + ": ");
		return where + p.getMessage();
	}

	/**
	 * Central with snapshots disabled and a daily update, warn-on-checksum policy; the release
	 * policy is the builder's default.
	 */
	static RemoteRepository central() {
		return new RemoteRepository.Builder("central", "default", CENTRAL)
				.setSnapshotPolicy(new RepositoryPolicy(false, RepositoryPolicy.UPDATE_POLICY_DAILY, RepositoryPolicy.CHECKSUM_POLICY_WARN))
				.build();
	}

	/** The {@code -D} arguments given in {@code .mvn/maven.config}, plus the ones in the options. */
	static Properties userProperties(File root, Options options) {
		// Keys from -D tokens are set first and the options' properties last, so the options win
		// on the same key.
		Properties out = new Properties();
		for (String arg : mavenConfig(root)) {
			if (arg.startsWith("-D") && arg.length() > 2) {
				// Split on the first "=" only, so "-Da=b=c" gives a -> "b=c", and a bare "-Dflag"
				// gives flag -> "true".
				String[] kv = arg.substring(2).split("=", 2);
				out.setProperty(kv[0], kv.length > 1 ? kv[1] : "true");
			}
		}
		options.properties.forEach(out::setProperty);
		return out;
	}

	/** Profiles forced on the command line. A leading {@code !} or {@code -} means off. */
	static List<String> profiles(File root, Options options) {
		List<String> out = new ArrayList<>();
		List<String> args = mavenConfig(root);
		for (int i = 0; i < args.size(); i++) {
			String a = args.get(i);
			String list = null;
			if ((a.equals("-P") || a.equals("--activate-profiles")) && i + 1 < args.size()) {
				// The pre-increment consumes the list argument, so it is not examined again as an
				// option on the next iteration.
				list = args.get(++i);

			} else if (a.startsWith("-P") && a.length() > 2) {
				list = a.substring(2);
			}
			if (list != null) {
				for (String p : list.split(",")) {
					// Empty items from ",," or a trailing comma are skipped, and the others are
					// trimmed.
					if (!p.isBlank()) {
						out.add(p.trim());
					}
				}
			}
		}
		out.addAll(options.profiles);
		return out;
	}

	/**
	 * Whitespace-separated tokens of .mvn/maven.config in file order; quotes are not interpreted,
	 * and a missing or unreadable file gives an empty list.
	 */
	static List<String> mavenConfig(File root) {
		Path config = root.toPath().resolve(".mvn").resolve("maven.config");
		List<String> out = new ArrayList<>();
		if (!Files.isRegularFile(config)) {
			return out;
		}
		try {
			for (String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
				for (String t : line.trim().split("\\s+")) {
					if (!t.isEmpty()) {
						out.add(t);
					}
				}
			}
		} catch (IOException ignored) {
		}
		return out;
	}

	/**
	 * Copies each settings.xml profile into a model Profile, tagged with source settings.xml, so
	 * the model builder can activate it like a POM profile. Activation keeps activeByDefault, jdk
	 * and property; properties and both repository lists are copied too.
	 */
	private static List<Profile> settingsProfiles(MavenEnv env) {
		List<Profile> out = new ArrayList<>();
		for (org.apache.maven.settings.Profile s : env.settings.getProfiles()) {
			Profile p = new Profile();
			p.setId(s.getId());
			p.setSource("settings.xml");
			if (s.getActivation() != null) {
				Activation a = new Activation();
				a.setActiveByDefault(s.getActivation().isActiveByDefault());
				a.setJdk(s.getActivation().getJdk());
				if (s.getActivation().getProperty() != null) {
					ActivationProperty ap = new ActivationProperty();
					ap.setName(s.getActivation().getProperty().getName());
					ap.setValue(s.getActivation().getProperty().getValue());
					a.setProperty(ap);
				}
				p.setActivation(a);
			}
			p.setProperties(s.getProperties());
			for (org.apache.maven.settings.Repository r : s.getRepositories()) {
				p.addRepository(repository(r));
			}
			for (org.apache.maven.settings.Repository r : s.getPluginRepositories()) {
				p.addPluginRepository(repository(r));
			}
			out.add(p);
		}
		return out;
	}

	/**
	 * Copies a settings repository field by field, with release and snapshot policies only when
	 * set, so remote() can later apply its own defaults.
	 */
	private static org.apache.maven.model.Repository repository(org.apache.maven.settings.Repository r) {
		org.apache.maven.model.Repository out = new org.apache.maven.model.Repository();
		out.setId(r.getId());
		out.setUrl(r.getUrl());
		out.setLayout(r.getLayout());
		if (r.getReleases() != null) {
			org.apache.maven.model.RepositoryPolicy p = new org.apache.maven.model.RepositoryPolicy();
			p.setEnabled(r.getReleases().isEnabled());
			p.setUpdatePolicy(r.getReleases().getUpdatePolicy());
			p.setChecksumPolicy(r.getReleases().getChecksumPolicy());
			out.setReleases(p);
		}
		if (r.getSnapshots() != null) {
			org.apache.maven.model.RepositoryPolicy p = new org.apache.maven.model.RepositoryPolicy();
			p.setEnabled(r.getSnapshots().isEnabled());
			p.setUpdatePolicy(r.getSnapshots().getUpdatePolicy());
			p.setChecksumPolicy(r.getSnapshots().getChecksumPolicy());
			out.setSnapshots(p);
		}
		return out;
	}

	/** A {@code <repository>} from a POM, as a repository Aether can resolve against. */
	static RemoteRepository remote(org.apache.maven.model.Repository r) {
		// A missing layout becomes "default", the standard Maven 2 repository layout.
		RemoteRepository.Builder b = new RemoteRepository.Builder(r.getId(), r.getLayout() == null ? "default" : r.getLayout(), r.getUrl());
		if (r.getReleases() != null) {
			b.setReleasePolicy(policy(r.getReleases()));
		}
		if (r.getSnapshots() != null) {
			b.setSnapshotPolicy(policy(r.getSnapshots()));
		}
		return b.build();
	}

	/**
	 * From Maven {@link org.apache.maven.model.RepositoryPolicy} to Aether {@link RepositoryPolicy}, with a
	 * blank update or checksum policy defaulting to daily and warn.
	 */
	static RepositoryPolicy policy(org.apache.maven.model.RepositoryPolicy p) {
		// Null or blank becomes daily, and anything else is trimmed, so " always " becomes
		// "always".
		String update = p.getUpdatePolicy() == null || p.getUpdatePolicy().isBlank()
				? RepositoryPolicy.UPDATE_POLICY_DAILY
				: p.getUpdatePolicy().trim();
		// Null or blank becomes warn, trimmed otherwise.
		String checksum = p.getChecksumPolicy() == null || p.getChecksumPolicy().isBlank()
				? RepositoryPolicy.CHECKSUM_POLICY_WARN
				: p.getChecksumPolicy().trim();
		return new RepositoryPolicy(p.isEnabled(), update, checksum);
	}

	// ---- a project ----------------

	private static JsonObject project(Module m, File root, Options options, MavenEnv env, RepositorySystemSession session,
									  RepositorySystem system, Reactor reactor, List<File> poms,
									  List<String> buildErrors) {
		// Builds one project entry. POM-packaged modules stop after the metadata and Maven
		// section; the others also get resolved dependencies, two source sets, a test task and
		// Spring Boot data.
		Model model = m.model;
		// An empty Build stands in when the model has none, so the getters below return defaults
		// instead of failing.
		Build build = model.getBuild() == null ? new Build() : model.getBuild();
		File dir = m.pom.getParentFile();
		// Each directory falls back to Maven's default layout under the module directory when the
		// effective model leaves it unset.
		Path target = path(dir, build.getDirectory(), "target");
		Path classes = path(dir, build.getOutputDirectory(), "target/classes");
		Path testClasses = path(dir, build.getTestOutputDirectory(), "target/test-classes");

		// The compiler plugin from plugins or pluginManagement; main and test read the
		// configurations of its default-compile and default-testCompile executions.
		Plugin compiler = lifecyclePlugin(model, COMPILER);
		Xpp3Dom main = config(compiler, "default-compile");
		Xpp3Dom test = config(compiler, "default-testCompile");
		Properties props = model.getProperties();

		JsonObject project = new JsonObject();
		project.addProperty("modelVersion", ProjectModelBuilder.MODEL_VERSION);
		project.addProperty("path", m.path);
		project.addProperty("name", model.getArtifactId());
		project.addProperty("projectDir", dir.getAbsolutePath());
		project.addProperty("buildFile", m.pom.getAbsolutePath());
		project.addProperty("buildDir", target.toString());
		project.addProperty("group", model.getGroupId());
		project.addProperty("version", model.getVersion());
		project.addProperty("description", model.getDescription());

		JsonObject info = new JsonObject();
		info.addProperty("rootDir", root.getAbsolutePath());
		// Re-sync when a POM of the build, the .mvn config files or settings.xml change.
		JsonArray triggers = new JsonArray();
		// The build's POMs come first; the .mvn files are listed whether or not they exist, so
		// creating one also triggers a resync.
		for (File pom : poms) {
			triggers.add(pom.getAbsolutePath());
		}
		for (String f : List.of(".mvn/maven.config", ".mvn/extensions.xml", ".mvn/jvm.config",
				".mvn/wrapper/maven-wrapper.properties")) {
			triggers.add(new File(root, f).getAbsolutePath());
		}
		// The user settings.xml under the m2 directory that MavenEnv found.
		triggers.add(env.m2.resolve("settings.xml").toString());
		// and every other POM file the builder read for this module, such as an outside parent.
		for (String id : m.result.getModelIds()) {
			Model raw = m.result.getRawModel(id);
			if (raw != null && raw.getPomFile() != null && !poms.contains(raw.getPomFile())) {
				triggers.add(raw.getPomFile().getAbsolutePath());
			}
		}
		info.add("resyncTriggers", triggers);
		project.add("build", info);

		JsonArray plugins = new JsonArray();
		// Only plugins of the effective <build><plugins>; pluginManagement entries are not listed
		// here.
		for (Plugin p : build.getPlugins()) {
			JsonObject o = new JsonObject();
			o.addProperty("id", p.getGroupId() + ":" + p.getArtifactId());
			o.addProperty("version", p.getVersion());
			plugins.add(o);
		}
		project.add("plugins", plugins);

		// Java levels: the compiler configuration or its properties (a <release> supersedes source and
		// target), with source falling back to 1.8 and target to source.
		String release = value(main, "release", props, "maven.compiler.release");
		String source = value(main, "source", props, "maven.compiler.source");
		String targetLevel = value(main, "target", props, "maven.compiler.target");
		if (release == null && source == null) {
			source = "1.8";
		}
		// With a release set, source and target stay as found and may be null; the compatibility
		// fields below use the release instead.
		if (release == null && targetLevel == null) {
			targetLevel = source;
		}
		// Each test level tries the test parameter or property, then the plain parameter in the
		// test execution's configuration only, then the main value; e.g. with no test settings and
		// release 17, testRelease is 17.
		String testRelease = firstNonNull(value(test, "testRelease", props, "maven.compiler.testRelease"),
				value(test, "release", props, null), release);
		String testSource = firstNonNull(value(test, "testSource", props, "maven.compiler.testSource"),
				value(test, "source", props, null), source);
		String testTarget = firstNonNull(value(test, "testTarget", props, "maven.compiler.testTarget"),
				value(test, "target", props, null), targetLevel);

		JsonObject javaInfo = new JsonObject();
		javaInfo.addProperty("sourceCompatibility", release != null ? release : source);
		javaInfo.addProperty("targetCompatibility", release != null ? release : targetLevel);
		project.add("java", javaInfo);

		// Resolved once and used by both compile tasks.
		File toolchain = toolchain(model, main, options.jdks);

		// A pom-packaged project has no build: there is nothing to resolve and nothing to compile.
		if ("pom".equals(model.getPackaging())) {
			project.add("sourceSets", new JsonArray());
			project.add("testTasks", new JsonArray());
			project.add("springBoot", JsonNull.INSTANCE);
			project.add("maven", maven(m, root));
			JsonArray errors = new JsonArray();
			m.problems.forEach(errors::add);
			project.add("errors", errors);
			return project;
		}

		// One resolution shared by both source sets; its errors are appended to this project's
		// errors at the end.
		Resolved resolved = resolve(m, session, system, reactor, options, buildErrors);
		JsonArray sourceSets = new JsonArray();
		// The declared source roots plus those added by build-helper-maven-plugin; a generated directory
		// that lies under one of them is left out of the generated roots.
		List<String> mainRoots = new ArrayList<>(build.getSourceDirectory() == null
				? List.of() : List.of(build.getSourceDirectory()));
		List<String> testRoots = new ArrayList<>(build.getTestSourceDirectory() == null
				? List.of() : List.of(build.getTestSourceDirectory()));
		addHelperSources(model, "add-source", mainRoots);
		addHelperSources(model, "add-test-source", testRoots);
		// For the main set this yields the annotations directory plus any existing subdirectory of
		// target/generated-sources, minus those nested inside a declared root.
		List<String> mainGenerated = notBelow(generated(target, main, "generatedSourcesDirectory",
				"generated-sources", "annotations"), dir, mainRoots);
		List<String> testGenerated = notBelow(generated(target, test, "generatedTestSourcesDirectory",
				"generated-test-sources", "test-annotations"), dir, testRoots);
		// Tests compile against main's classes, so main's output is on the test classpath.
		sourceSets.add(sourceSet("main", dir, mainRoots, mainGenerated, build.getResources(), classes, null,
				compile("compiler:compile", release, source, targetLevel, main, props, toolchain), resolved,
				false, model, session, system, reactor, options, buildErrors));
		sourceSets.add(sourceSet("test", dir, testRoots, testGenerated, build.getTestResources(), testClasses, classes,
				compile("compiler:testCompile", testRelease, testSource, testTarget, test, props, toolchain), resolved,
				true, model, session, system, reactor, options, buildErrors));
		// The stage that runs the build's source generators, reported on the main source set only.
		JsonArray generators = new JsonArray();
		// Set only on the main set, at index 0; the test set at index 1 always gets an empty
		// array.
		String generator = generator(model);
		if (generator != null) {
			generators.add(generator);
		}
		sourceSets.get(0).getAsJsonObject().add("generators", generators);
		sourceSets.get(1).getAsJsonObject().add("generators", new JsonArray());
		project.add("sourceSets", sourceSets);

		// Maven has one test phase and reports it under the name Gradle gives it.
		JsonArray testTasks = new JsonArray();
		JsonObject t = new JsonObject();
		t.addProperty("name", "test");
		// The root gives ":test" and a module ":core" gives ":core:test", matching Gradle task
		// paths.
		t.addProperty("path", (":".equals(m.path) ? "" : m.path) + ":test");
		JsonArray sets = new JsonArray();
		sets.add("test");
		t.add("sourceSets", sets);
		testTasks.add(t);
		project.add("testTasks", testTasks);

		// The Spring Boot plugin, when the build uses it.
		JsonObject boot = springBoot(model, mainRoots);
		project.add("springBoot", boot == null ? JsonNull.INSTANCE : boot);
		project.add("maven", maven(m, root));

		JsonArray errors = new JsonArray();
		m.problems.forEach(errors::add);
		resolved.errors.forEach(errors::add);
		project.add("errors", errors);
		return project;
	}

	// ---- paths, toolchains -----------------------------------------------

	private static Path path(File dir, String value, String fallback) {
		Path p = Path.of(value == null ? fallback : value);
		return (p.isAbsolute() ? p : dir.toPath().resolve(p)).normalize();
	}

	/** Extra source roots added by {@code build-helper-maven-plugin}, for {@code add-source}/{@code add-test-source}. */
	private static void addHelperSources(Model model, String goal, List<String> out) {
		// Looked up in <build><plugins> only, so a helper declared solely in pluginManagement adds
		// nothing.
		Plugin helper = plugin(model, "org.codehaus.mojo:build-helper-maven-plugin");
		if (helper == null) {
			return;
		}
		// Relative source paths resolve against the project directory recorded on the model.
		File dir = model.getProjectDirectory();
		for (PluginExecution e : helper.getExecutions()) {
			// Executions are matched by goal, whatever their id or phase.
			if (!e.getGoals().contains(goal)) {
				continue;
			}
			// The execution's configuration merged over the plugin-level one, so shared <sources>
			// at the plugin level also count.
			Xpp3Dom sources = child(merged(helper, e), "sources");
			if (sources == null) {
				continue;
			}
			for (Xpp3Dom s : sources.getChildren()) {
				if (s.getValue() != null && !s.getValue().isBlank()) {
					// The value is non-blank here, so the fallback argument is never used.
					Path p = path(dir, s.getValue().trim(), s.getValue().trim());
					// Compared as strings, so an entry spelled differently from an existing root
					// is added again.
					if (!out.contains(p.toString())) {
						out.add(p.toString());
					}
				}
			}
		}
	}

	/**
	 * Generated-source directories: the one the compiler plugin names, or its default annotations
	 * directory, and every directory already present under the conventional {@code generated-sources} tree.
	 */
	private static List<String> generated(Path target, Xpp3Dom config, String parameter, String folder,
										  String annotations) {
		// Insertion-ordered set, so the configured or default directory stays first and a listed
		// subdirectory that equals it is not repeated.
		Set<String> out = new LinkedHashSet<>();
		String configured = text(config, parameter);
		// A configured value resolves against the parent of the build directory; otherwise the
		// default is target/generated-sources/annotations (or
		// generated-test-sources/test-annotations) whether or not it exists.
		out.add(configured != null ? path(target.getParent().toFile(), configured, configured).toString()
				: target.resolve(folder).resolve(annotations).toString());
		Path parent = target.resolve(folder);
		if (Files.isDirectory(parent)) {
			try (Stream<Path> list = Files.list(parent)) {
				// Only direct subdirectories, sorted so the output is stable between syncs; a
				// listing error leaves the first entry alone.
				list.filter(Files::isDirectory).sorted().forEach(p -> out.add(p.toString()));
			} catch (IOException ignored) {
			}
		}
		return new ArrayList<>(out);
	}

	/** Keep the generated roots that do not lie below one of the declared source roots. */
	private static List<String> notBelow(List<String> generated, File dir, List<String> declared) {
		// Drops a generated root strictly inside a declared root, e.g. src/main/java/gen under
		// src/main/java. A root equal to a declared one is kept, and sourceSet skips it later when
		// it is the same string as a listed source dir.
		List<Path> roots = new ArrayList<>();
		declared.forEach(d -> roots.add(path(dir, d, d)));
		List<String> out = new ArrayList<>();
		for (String g : generated) {
			Path p = Path.of(g).normalize();
			if (roots.stream().noneMatch(r -> p.startsWith(r) && !p.equals(r))) {
				out.add(g);
			}
		}
		return out;
	}

	/** The compiler plugin's configuration for one compile task. */
	private static JsonObject compile(String task, String release, String source, String target,
									  Xpp3Dom config, Properties props, File toolchain) {
		// Levels are written as given, so source and target can be null when a release was
		// configured.
		JsonObject c = new JsonObject();
		c.addProperty("task", task);
		c.addProperty("type", "maven-compiler-plugin");
		c.addProperty("sourceCompatibility", source);
		c.addProperty("targetCompatibility", target);
		c.addProperty("release", release);
		// The encoding parameter falls back to project.build.sourceEncoding.
		c.addProperty("encoding", value(config, "encoding", props, "project.build.sourceEncoding"));

		JsonArray args = new JsonArray();
		// Each <compilerArgs> entry is trimmed and interpolated with the model properties.
		Xpp3Dom compilerArgs = child(config, "compilerArgs");
		if (compilerArgs != null) {
			for (Xpp3Dom a : compilerArgs.getChildren()) {
				if (a.getValue() != null) {
					args.add(interpolate(a.getValue().trim(), props));
				}
			}
		}
		// The single <compilerArgument> string is split on whitespace and not interpolated.
		String single = text(config, "compilerArgument");
		if (single != null) {
			for (String a : single.trim().split("\\s+")) {
				args.add(a);
			}
		}
		// Flags set by parameter or property are appended only when not already present from the
		// explicit arguments.
		if ("true".equals(value(config, "parameters", props, "maven.compiler.parameters")) && !contains(args, "-parameters")) {
			args.add("-parameters");
		}
		if ("true".equals(value(config, "enablePreview", props, "maven.compiler.enablePreview")) && !contains(args, "--enable-preview")) {
			args.add("--enable-preview");
		}
		c.add("compilerArgs", args);

		// The language version is the JDK's feature number when JavaHomes can read the home, and
		// null otherwise; javaHome is always the chosen directory.
		if (toolchain != null) {
			JsonObject tc = new JsonObject();
			JavaHomes.Jdk jdk = JavaHomes.read(toolchain);
			tc.addProperty("languageVersion", jdk == null ? null : String.valueOf(jdk.feature()));
			tc.addProperty("javaHome", toolchain.getAbsolutePath());
			c.add("toolchain", tc);
		}
		JsonObject out = new JsonObject();
		out.add("java", c);
		return out;
	}

	/**
	 * Compares each element as a string; every array it is given here holds only strings.
	 */
	private static boolean contains(JsonArray a, String s) {
		for (JsonElement e : a) {
			if (s.equals(e.getAsString())) {
				return true;
			}
		}
		return false;
	}

	// ---- toolchains -----------------

	/**
	 * The JDK the build asks for, chosen among the ones found on the machine. An exact feature version
	 * wins; a range such as {@code [17,)} takes the lowest higher one.
	 */
	static File toolchain(Model model, Xpp3Dom compilerConfig, List<JavaHomes.Jdk> jdks) {
		// A jdkToolchain version in the compiler configuration wins; the toolchains plugin is
		// consulted only without one.
		String version = text(child(compilerConfig, "jdkToolchain"), "version");
		Plugin toolchains = plugin(model, "org.apache.maven.plugins:maven-toolchains-plugin");
		if (version == null && toolchains != null) {
			Xpp3Dom config = (Xpp3Dom) toolchains.getConfiguration();
			// The plugin's own configuration, else an execution's, preferring one that names toolchains.
			for (PluginExecution e : toolchains.getExecutions()) {
				config = config == null ? (Xpp3Dom) e.getConfiguration() : config;
				if (child(config, "toolchains") == null && e.getConfiguration() != null) {
					config = (Xpp3Dom) e.getConfiguration();
				}
			}
			version = text(child(child(config, "toolchains"), "jdk"), "version");
		}
		if (version == null) {
			return null;
		}
		// The version is interpolated with the model properties, then the first number, with an
		// optional minor, is taken: "11" gives 11, "[17,)" gives 17.
		Matcher m = Pattern.compile("(\\d+)(?:\\.(\\d+))?")
				.matcher(interpolate(version, model.getProperties()));
		if (!m.find()) {
			return null;
		}
		// Legacy "1.x" versions take the minor, so "1.8" gives 8, while "21.0.1" gives 21.
		int feature = "1".equals(m.group(1)) && m.group(2) != null
				? Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(1));
		// Read from the uninterpolated string; only the lower bound is used, so "[17,)" with JDKs
		// 11, 21 and 25 picks 21.
		boolean atLeast = version.trim().startsWith("[") && version.contains(",");
		JavaHomes.Jdk best = null;
		for (JavaHomes.Jdk jdk : jdks) {
			// An exact match returns at once, taking the first such JDK in list order.
			if (jdk.feature() == feature) {
				return jdk.home();
			}
			if (atLeast && jdk.feature() > feature && (best == null || jdk.feature() < best.feature())) {
				best = jdk;
			}
		}
		return best == null ? null : best.home();
	}

	// ---- source sets -----------------

	private static JsonObject sourceSet(String name, File dir, List<String> sourceDirs, List<String> generated,
										List<Resource> resources, Path output, Path mainOutput, JsonObject compile,
										Resolved resolved, boolean test, Model model, RepositorySystemSession session,
										RepositorySystem system, Reactor reactor, Options options, List<String> errors) {
		// Fills one source set. Java and resource directories become typed roots, and the
		// classpaths list this set's output entries first, then resolved files from the shared
		// Resolved filtered by scope.
		JsonObject set = new JsonObject();
		set.addProperty("name", name);

		JsonObject sources = new JsonObject();
		JsonObject javaSources = new JsonObject();
		JsonArray dirs = new JsonArray();
		// Resolved against the module directory; the same array is written under sources.java and
		// as javaSourceDirs.
		sourceDirs.forEach(sourceDir -> dirs.add(path(dir, sourceDir, sourceDir).toString()));
		javaSources.add("srcDirs", dirs);
		javaSources.add("includes", new JsonArray());
		javaSources.add("excludes", new JsonArray());
		JsonArray filter = new JsonArray();
		filter.add("**/*.java");
		javaSources.add("filter", filter);
		javaSources.addProperty("compileTask", test ? "compiler:testCompile" : "compiler:compile");
		javaSources.addProperty("outputDir", output.toString());
		sources.add("java", javaSources);

		JsonObject res = new JsonObject();
		JsonArray resourceDirs = new JsonArray();
		for (Resource r : resources) {
			if (r.getDirectory() != null) {
				resourceDirs.add(path(dir, r.getDirectory(), r.getDirectory()).toString());
			}
		}
		res.add("srcDirs", resourceDirs);
		// Resources share the classes output directory, so both point at one folder.
		res.addProperty("outputDir", output.toString());
		sources.add("resources", res);
		set.add("sources", sources);

		set.add("javaSourceDirs", dirs);
		JsonArray roots = new JsonArray();
		for (JsonElement d : dirs) {
			roots.add(root(d.getAsString(), "source", "compiler"));
		}
		JsonArray generatedSources = new JsonArray();
		for (String g : generated) {
			// A generated directory already listed as a source dir is not reported twice.
			if (contains(dirs, g)) {
				continue;
			}
			roots.add(root(g, "generated", "compiler"));
			JsonObject gs = new JsonObject();
			gs.addProperty("dir", g);
			// Any directory whose path ends with "annotations" (including "test-annotations") is
			// marked as annotation processor output; all other generated roots count as generator
			// output.
			gs.addProperty("kind", g.endsWith("annotations") ? "annotationProcessor" : "generator");
			gs.addProperty("task", test ? "compiler:testCompile" : "compiler:compile");
			gs.addProperty("exists", Files.isDirectory(Path.of(g)));
			generatedSources.add(gs);
		}
		for (JsonElement d : resourceDirs) {
			// Resource roots get no compiler and an empty language list, replacing the java entry
			// root() adds.
			JsonObject r = root(d.getAsString(), "resource", null);
			r.add("languages", new JsonArray());
			roots.add(r);
		}
		set.add("roots", roots);
		set.add("generatedSources", generatedSources);

		JsonObject out = new JsonObject();
		JsonArray classes = new JsonArray();
		classes.add(output.toString());
		out.add("classesDirs", classes);
		out.addProperty("resourcesDir", output.toString());
		set.add("output", out);

		set.add("compile", compile);
		JsonArray processorPath = new JsonArray();
		// Resolution failures for the processor path go to the build-level error list, not the
		// project's.
		for (File f : processorPath(model, test, session, system, reactor, options, errors)) {
			processorPath.add(f.getAbsolutePath());
		}
		set.add("annotationProcessorPath", processorPath);

		JsonObject configurations = new JsonObject();
		// Descriptive scope labels only; the actual filtering uses the scope sets below.
		configurations.addProperty("compileClasspath", test ? "test" : "compile+provided+system");
		configurations.addProperty("runtimeClasspath", test ? "test" : "compile+runtime");
		set.add("configurations", configurations);

		// Main compiles against compile, provided and system and runs with compile and runtime;
		// tests use all five scopes for both.
		Set<String> compileScopes = test
				? Set.of("compile", "provided", "system", "runtime", "test")
				: Set.of("compile", "provided", "system");
		Set<String> runtimeScopes = test
				? Set.of("compile", "provided", "system", "runtime", "test")
				: Set.of("compile", "runtime");
		JsonArray compileClasspath = new JsonArray();
		JsonArray runtimeClasspath = new JsonArray();
		// Output entries are added before any dependency, so project classes come first on each
		// path.
		if (test) {
			// Tests compile against main's classes and run against both trees, the tests' own first.
			compileClasspath.add(sourceSetOutput("main", mainOutput));
			runtimeClasspath.add(sourceSetOutput("test", output));
			runtimeClasspath.add(sourceSetOutput("main", mainOutput));
		} else {
			runtimeClasspath.add(sourceSetOutput("main", output));
		}
		// Both classpaths come from the same node list, so a jar appears in each path that its
		// scope allows.
		resolved.classpath(compileScopes, compileClasspath);
		resolved.classpath(runtimeScopes, runtimeClasspath);
		set.add("compileClasspath", compileClasspath);
		set.add("runtimeClasspath", runtimeClasspath);

		JsonArray unresolved = new JsonArray();
		// The same unresolved list is written for both source sets, since both come from one
		// resolution.
		resolved.unresolved.forEach(unresolved::add);
		set.add("unresolved", unresolved);

		JsonObject graphs = new JsonObject();
		graphs.add("compileClasspath", resolved.graph(compileScopes));
		graphs.add("runtimeClasspath", resolved.graph(runtimeScopes));
		set.add("dependencyGraph", graphs);
		return set;
	}

	private static JsonObject root(String dir, String kind, String compiledBy) {
		JsonObject r = new JsonObject();
		r.addProperty("dir", dir);
		r.addProperty("kind", kind);
		JsonArray languages = new JsonArray();
		languages.add("java");
		r.add("languages", languages);
		JsonArray by = new JsonArray();
		if (compiledBy != null) {
			by.add(compiledBy);
		}
		r.add("compiledBy", by);
		r.addProperty("exists", Files.isDirectory(Path.of(dir)));
		return r;
	}

	private static JsonObject sourceSetOutput(String sourceSet, Path output) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "sourceSetOutput");
		o.addProperty("sourceSet", sourceSet);
		JsonArray files = new JsonArray();
		files.add(output.toString());
		o.add("files", files);
		return o;
	}

	/**
	 * The compiler plugin's {@code annotationProcessorPaths}, resolved to jars. Empty when the plugin
	 * does not declare them.
	 */
	private static List<File> processorPath(Model model, boolean test, RepositorySystemSession session,
											RepositorySystem system, Reactor reactor, Options options, List<String> errors) {
		// Reads the same execution configuration as the matching compile task, so main and test
		// can declare different processors.
		Plugin compiler = lifecyclePlugin(model, COMPILER);
		Xpp3Dom config = config(compiler, test ? "default-testCompile" : "default-compile");
		Xpp3Dom paths = child(config, "annotationProcessorPaths");
		List<File> out = new ArrayList<>();
		if (paths == null) {
			return out;
		}
		// Versions come from dependencyManagement, then from direct dependencies only where
		// management has none; e.g. a processor entry with no version takes the managed one.
		Map<String, String> managed = new LinkedHashMap<>();
		if (model.getDependencyManagement() != null) {
			for (Dependency d : model.getDependencyManagement().getDependencies()) {
				managed.put(d.getGroupId() + ":" + d.getArtifactId(), d.getVersion());
			}
		}
		for (Dependency d : model.getDependencies()) {
			managed.putIfAbsent(d.getGroupId() + ":" + d.getArtifactId(), d.getVersion());
		}
		CollectRequest request = new CollectRequest();
		for (Xpp3Dom p : paths.getChildren()) {
			String g = interpolate(text(p, "groupId"), model.getProperties());
			String a = interpolate(text(p, "artifactId"), model.getProperties());
			String v = interpolate(text(p, "version"), model.getProperties());
			// Entries with no groupId or artifactId, or no version after the lookup, are skipped
			// without an error.
			if (g == null || a == null) {
				continue;
			}
			if (v == null) {
				v = managed.get(g + ":" + a);
			}
			if (v == null) {
				continue;
			}
			String classifier = text(p, "classifier");
			String type = text(p, "type");
			request.addDependency(new org.eclipse.aether.graph.Dependency(
					new DefaultArtifact(g, a, classifier == null ? "" : classifier, type == null ? "jar" : type, v), "runtime"));
		}
		request.setRepositories(repositories(model, session, system));
		try {
			// A null filter keeps every collected artifact; only artifacts with a file end up on
			// the path.
			DependencyResult result = system.resolveDependencies(session, new DependencyRequest(request, null));
			for (ArtifactResult r : result.getArtifactResults()) {
				if (r.getArtifact() != null && r.getArtifact().getFile() != null) {
					out.add(r.getArtifact().getFile());
				}
			}
		} catch (DependencyResolutionException e) {
			errors.add(model.getArtifactId() + ": the annotation processor path: " + e.getMessage());
		}
		return out;
	}

	// ---- dependencies -----------------

	/** A resolved dependency graph, kept whole so the classpath and the graph come from one resolution. */
	static final class Resolved {
		/**
		 * Stays null when resolution failed without a graph; classpath then adds nothing and graph
		 * returns empty arrays.
		 */
		DependencyNode root;
		Reactor reactor;
		final List<String> unresolved = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		/** Every node, root first. */
		final List<DependencyNode> nodes = new ArrayList<>();
		/**
		 * Empty unless sources were requested, in which case resolve replaces it.
		 */
		Map<String, File> sources = Map.of();

		/**
		 * The flat in-scope classpath in preorder, one entry per file. Reactor modules are reported as
		 * their output directories.
		 */
		void classpath(Set<String> scopes, JsonArray into) {
			Set<String> seen = new LinkedHashSet<>();
			for (DependencyNode n : nodes) {
				org.eclipse.aether.graph.Dependency d = n.getDependency();
				if (d == null || !scopes.contains(d.getScope())) {
					continue;
				}
				Artifact a = d.getArtifact();
				Reactor.Entry module = reactor.module(a);
				if (module != null) {
					// The main jar depends on main's classes; a "tests" classifier depends on tests.
					if (!seen.add("project " + module.path + " " + a.getClassifier())) {
						continue;
					}
					JsonObject p = new JsonObject();
					p.addProperty("kind", "project");
					p.addProperty("build", ":");
					p.addProperty("path", module.path);
					JsonArray files = new JsonArray();
					// A "tests" classifier or test-jar type points at the module's test classes,
					// any other form at its main classes.
					files.add("tests".equals(a.getClassifier()) || "test-jar".equals(
							d.getArtifact().getProperty("type", "")) ? module.testClasses.toString()
							: module.classes.toString());
					p.add("files", files);
					into.add(p);
					continue;
				}
				File file = a.getFile();
				// Deduplicated by file path; an artifact without a file, such as an unresolved
				// one, is skipped.
				if (file == null || !seen.add(file.getPath())) {
					continue;
				}
				JsonObject e = new JsonObject();
				e.addProperty("kind", "module");
				e.addProperty("group", a.getGroupId());
				e.addProperty("name", a.getArtifactId());
				// The base version keeps a snapshot as "1.0-SNAPSHOT" rather than a timestamped
				// version.
				e.addProperty("version", a.getBaseVersion());
				if (!a.getClassifier().isEmpty()) {
					e.addProperty("classifier", a.getClassifier());
				}
				e.addProperty("scope", d.getScope());
				e.addProperty("file", file.getAbsolutePath());
				// Looked up by the full key, so only unclassified jars, the ones sources() asked
				// for, can match.
				File src = sources.get(key(a));
				e.addProperty("sources", src == null ? null : src.getAbsolutePath());
				into.add(e);
			}
		}

		/**
		 * The scope's graph: one node per coordinate, edges pointing at nodes by index. {@code roots} are
		 * the in-scope direct dependencies; a shared subtree is listed once.
		 */
		JsonObject graph(Set<String> scopes) {
			// Node indexes are positions in nodesOut, assigned by first encounter through the
			// index map.
			JsonObject g = new JsonObject();
			JsonArray nodesOut = new JsonArray();
			Map<String, Integer> index = new LinkedHashMap<>();
			// Identity-keyed, so two distinct graph nodes with equal content are tracked
			// separately.
			Map<DependencyNode, Boolean> visited = new IdentityHashMap<>();
			JsonArray roots = new JsonArray();
			if (root != null) {
				for (DependencyNode child : root.getChildren()) {
					JsonObject edge = edge(child, scopes, index, nodesOut, visited);
					if (edge != null) {
						// Direct children record the scope they were declared with; nested edges
						// do not.
						edge.addProperty("declaredIn", child.getDependency().getScope());
						roots.add(edge);
					}
				}
			}
			g.add("roots", roots);
			g.add("nodes", nodesOut);
			return g;
		}

		private JsonObject edge(DependencyNode n, Set<String> scopes, Map<String, Integer> index,
								JsonArray nodesOut, Map<DependencyNode, Boolean> visited) {
			org.eclipse.aether.graph.Dependency d = n.getDependency();
			if (d == null || !scopes.contains(d.getScope())) {
				return null;
			}
			Artifact a = d.getArtifact();
			String key = key(a);
			// The first node seen for a coordinate gets the next index, e.g. the third distinct
			// coordinate becomes 2.
			Integer to = index.get(key);
			if (to == null) {
				to = nodesOut.size();
				index.put(key, to);
				JsonObject node = new JsonObject();
				Reactor.Entry module = reactor.module(a);
				if (module != null) {
					node.addProperty("kind", "project");
					node.addProperty("build", ":");
					node.addProperty("path", module.path);
					node.addProperty("name", a.getArtifactId());
				} else {
					node.addProperty("kind", "module");
					node.addProperty("group", a.getGroupId());
					node.addProperty("name", a.getArtifactId()
							+ (a.getClassifier().isEmpty() ? "" : ":" + a.getClassifier()));
					node.addProperty("version", a.getBaseVersion());
				}
				node.add("deps", new JsonArray());
				nodesOut.add(node);
			}
			// Fill each coordinate's children once; a cycle stops at the second visit.
			if (visited.put(n, Boolean.TRUE) == null) {
				JsonArray deps = nodesOut.get(to).getAsJsonObject().getAsJsonArray("deps");
				// Only an empty deps array is filled, so a coordinate's children come from the
				// first of its nodes that has any in-scope child, and later nodes add nothing.
				if (deps.isEmpty()) {
					for (DependencyNode c : n.getChildren()) {
						JsonObject e = edge(c, scopes, index, nodesOut, visited);
						if (e != null) {
							deps.add(e);
						}
					}
				}
			}
			JsonObject edge = new JsonObject();
			edge.addProperty("to", to);
			// When dependency management changed the version, report the one originally requested.
			String premanaged = DependencyManagerUtils.getPremanagedVersion(n);
			if (premanaged != null && !premanaged.equals(a.getBaseVersion())) {
				edge.addProperty("requested", premanaged);
			}
			return edge;
		}
	}

	/**
	 * The base version collapses snapshot timestamps, and an unclassified artifact gets an empty
	 * field, e.g. "org.x:lib::1.0".
	 */
	static String key(Artifact a) {
		return a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getClassifier() + ":" + a.getBaseVersion();
	}

	/**
	 * Resolves one module's dependencies into a Resolved. On failure it keeps the partial graph
	 * and records unresolved coordinates, then optionally fetches sources jars.
	 */
	private static Resolved resolve(Module m, RepositorySystemSession session, RepositorySystem system, Reactor reactor,
									Options options, List<String> buildErrors) {
		Model model = m.model;
		Resolved out = new Resolved();
		out.reactor = reactor;
		ArtifactTypeRegistry types = session.getArtifactTypeRegistry();

		// Build the graph from the model's dependencies and its dependencyManagement, letting the
		// resolver apply the management.
		CollectRequest request = new CollectRequest();
		// The module itself, as a pom artifact, is the root; its node carries no dependency.
		request.setRootArtifact(new DefaultArtifact(model.getGroupId(), model.getArtifactId(), "", "pom", model.getVersion()));
		for (Dependency d : model.getDependencies()) {
			request.addDependency(dependency(d, types));
		}
		if (model.getDependencyManagement() != null) {
			for (Dependency d : model.getDependencyManagement().getDependencies()) {
				request.addManagedDependency(dependency(d, types));
			}
		}
		request.setRepositories(repositories(model, session, system));
		// A request context of "project" is passed with the collection to the resolver.
		request.setRequestContext("project");

		DependencyResult result;
		try {
			result = system.resolveDependencies(session, new DependencyRequest(request, null));
		} catch (DependencyResolutionException e) {
			// A failed resolution still yields its partial result, so the resolved part of the
			// graph is reported.
			result = e.getResult();
			// Only the first line of the message goes into errors.
			out.errors.add(firstLine(e.getMessage()));
			if (result != null) {
				for (ArtifactResult r : result.getArtifactResults()) {
					if (!r.isResolved()) {
						Artifact a = r.getRequest().getArtifact();
						// Unresolved artifacts are reported with their requested version, not the
						// base version.
						out.unresolved.add(a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion());
					}
				}
			}
		}
		if (result == null || result.getRoot() == null) {
			return out;
		}
		out.root = result.getRoot();
		// Preorder listing puts the root first and parents before children, matching the order the
		// nodes field documents.
		PreorderNodeListGenerator list = new PreorderNodeListGenerator();
		out.root.accept(list);
		out.nodes.addAll(list.getNodes());
		if (options.sources) {
			// The request's repositories are the fallback for nodes that carry none of their own.
			out.sources = sources(out.nodes, reactor, session, system, request.getRepositories());
		}
		return out;
	}

	/**
	 * The sources jars of every resolved external jar, keyed by coordinate.
	 */
	private static Map<String, File> sources(List<DependencyNode> nodes, Reactor reactor, RepositorySystemSession session,
											 RepositorySystem system, List<RemoteRepository> repositories) {
		List<ArtifactRequest> requests = new ArrayList<>();
		Set<String> asked = new LinkedHashSet<>();
		for (DependencyNode n : nodes) {
			// The root, reactor modules and unresolved artifacts are not asked for sources.
			if (n.getDependency() == null || reactor.module(n.getArtifact()) != null || n.getArtifact().getFile() == null) {
				continue;
			}
			// Only a plain, unclassified jar is asked for an attached "sources" jar.
			if (!n.getArtifact().getClassifier().isEmpty() || !"jar".equals(n.getArtifact().getExtension())) {
				continue;
			}
			Artifact a = n.getArtifact();
			// One request per coordinate, even when several nodes share it.
			if (!asked.add(key(a))) {
				continue;
			}
			// The node's own repositories are preferred because they are where the jar was
			// resolved from.
			requests.add(new ArtifactRequest(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "sources", "jar", a.getVersion()),
					n.getRepositories().isEmpty() ? repositories : n.getRepositories(), null));
		}
		List<ArtifactResult> results;
		try {
			results = system.resolveArtifacts(session, requests);
		} catch (ArtifactResolutionException e) {
			// A failure still returns the per-artifact results, so missing sources jars do not
			// lose the found ones.
			results = e.getResults();
		}
		Map<String, File> out = new LinkedHashMap<>();
		for (ArtifactResult r : results) {
			// A sources jar that was not found gets no entry, and classpath then writes null for
			// that dependency's sources.
			if (r.isResolved() && r.getArtifact().getFile() != null) {
				Artifact a = r.getArtifact();
				// Keyed like key() with an empty classifier, which is the jar's own key.
				out.put(a.getGroupId() + ":" + a.getArtifactId() + ":" + ":" + a.getBaseVersion(),
						r.getArtifact().getFile());
			}
		}
		return out;
	}

	/**
	 * The repositories a POM names, plus Central unless one of them is already called {@code central}.
	 */
	static List<RemoteRepository> repositories(Model model, RepositorySystemSession session, RepositorySystem system) {
		// Repositories are taken from the model in order; Central is added only when no repository
		// has id central.
		List<RemoteRepository> repos = new ArrayList<>();
		for (org.apache.maven.model.Repository r : model.getRepositories()) {
			repos.add(remote(r));
		}
		if (repos.stream().noneMatch(r -> "central".equals(r.getId()))) {
			repos.add(central());
		}
		// Passed through the session's mirror, proxy and authentication settings before use.
		return system.newResolutionRepositories(session, repos);
	}

	/** The plugin repositories a POM names, plus Central unless one of them is already called {@code central}. */
	static List<RemoteRepository> pluginRepositories(Model model, RepositorySystemSession session, RepositorySystem system) {
		List<RemoteRepository> repos = new ArrayList<>();
		for (org.apache.maven.model.Repository r : model.getPluginRepositories()) {
			repos.add(remote(r));
		}
		if (repos.stream().noneMatch(r -> "central".equals(r.getId()))) {
			repos.add(central());
		}
		return system.newResolutionRepositories(session, repos);
	}

	static org.eclipse.aether.graph.Dependency dependency(Dependency d, ArtifactTypeRegistry types) {
		// A type unknown to the session becomes a plain type named after it.
		ArtifactType type = types.get(d.getType());
		if (type == null) {
			type = new DefaultArtifactType(d.getType());
		}
		// <systemPath> is passed on as the "localPath" artifact property.
		Map<String, String> props = null;
		if (d.getSystemPath() != null && !d.getSystemPath().isEmpty()) {
			// A null or empty systemPath adds no properties.
			props = Collections.singletonMap("localPath", d.getSystemPath());
		}
		// The extension is left null so that the artifact type supplies it.
		Artifact artifact = new DefaultArtifact(d.getGroupId(), d.getArtifactId(), d.getClassifier(), null,
				d.getVersion(), props, type);
		List<Exclusion> exclusions = new ArrayList<>();
		// An exclusion matches any classifier and extension.
		for (org.apache.maven.model.Exclusion e : d.getExclusions()) {
			// Exclusions carry only group and artifact, with wildcards for the rest.
			exclusions.add(new Exclusion(e.getGroupId(), e.getArtifactId(), "*", "*"));
		}
		// "optional" stays null when the POM does not set it.
		return new org.eclipse.aether.graph.Dependency(artifact, d.getScope(),
				d.getOptional() != null ? d.isOptional() : null, exclusions);
	}

	/**
	 * Null becomes "" so the error list never holds a null.
	 */
	private static String firstLine(String s) {
		if (s == null) {
			return "";
		}
		int nl = s.indexOf('\n');
		return nl < 0 ? s : s.substring(0, nl);
	}

	// ---- Spring Boot -----------------

	/** Find the package and the class annotated {@code @SpringBootApplication} in a source file. */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)", Pattern.MULTILINE);
	/**
	 * The annotation matches only when no "{" comes between it and the class keyword, other than
	 * the braces of an array value such as {@code exclude = {...}}.
	 */
	private static final Pattern BOOT_APP = Pattern.compile(
			"@SpringBootApplication\\b(?:\\{[^}]*}|[^{])*?\\bclass\\s+(\\w+)", Pattern.DOTALL);

	/**
	 * Returns null when spring-boot-maven-plugin is not in <build><plugins>. The main class is the
	 * plugin's mainClass, else the start-class property, and then it is interpolated.
	 */
	private static JsonObject springBoot(Model model, List<String> sourceDirs) {
		Plugin plugin = plugin(model, SPRING_BOOT);
		if (plugin == null) {
			return null;
		}
		JsonObject out = new JsonObject();
		out.addProperty("pluginVersion", plugin.getVersion());
		Xpp3Dom config = (Xpp3Dom) plugin.getConfiguration();
		String mainClass = firstNonNull(text(config, "mainClass"), model.getProperties().getProperty("start-class"));
		out.addProperty("mainClass", mainClass == null ? null : interpolate(mainClass, model.getProperties()));

		JsonArray candidates = new JsonArray();
		for (String dir : sourceDirs) {
			// Each directory resolves against the model's project directory; an absolute one
			// stands as is.
			Path d = model.getProjectDirectory().toPath().resolve(dir);
			if (!Files.isDirectory(d)) {
				continue;
			}
			try (Stream<Path> walk = Files.walk(d)) {
				// At most 20,000 .java files are read per source directory. Each file adds at most
				// its first match, and an unreadable file is skipped.
				walk.filter(p -> p.toString().endsWith(".java")).limit(20_000).forEach(p -> {
					try {
						String text = Files.readString(p);
						Matcher m = BOOT_APP.matcher(text);
						if (m.find()) {
							Matcher pkg = PACKAGE.matcher(text);
							// The package is prepended when found, e.g. package com.example with
							// class App gives "com.example.App".
							candidates.add((pkg.find() ? pkg.group(1) + "." : "") + m.group(1));
						}
					} catch (IOException | RuntimeException ignored) {
					}
				});
			} catch (IOException ignored) {
			}
		}
		out.add("mainClassCandidates", candidates);

		JsonObject run = new JsonObject();
		run.addProperty("goal", "spring-boot:run");
		out.add("run", run);
		return out;
	}

	// ---- what Maven is, and the pieces of effective-pom Maven would print ---------------

	private static JsonObject maven(Module m, File root) {
		// Summarizes the effective POM: coordinates, parent, modules, profiles and whether each is
		// active, plugins with their goal prefixes and execution goals, managed plugin versions,
		// and whether the wrapper properties exist.
		Model model = m.model;
		JsonObject out = new JsonObject();
		out.addProperty("groupId", model.getGroupId());
		out.addProperty("artifactId", model.getArtifactId());
		out.addProperty("version", model.getVersion());
		out.addProperty("packaging", model.getPackaging());
		out.addProperty("name", model.getName());
		if (model.getParent() != null) {
			out.addProperty("parent", model.getParent().getGroupId() + ":" + model.getParent().getArtifactId()
					+ ":" + model.getParent().getVersion());
		}
		JsonArray modules = new JsonArray();
		model.getModules().forEach(modules::add);
		out.add("modules", modules);

		// Which profiles are on, and which the POMs declare at all.
		Set<String> activeIds = new LinkedHashSet<>();
		// Active profiles are gathered from every model in the chain and from settings, then
		// matched by id only.
		for (String id : m.result.getModelIds()) {
			for (Profile p : m.result.getActivePomProfiles(id)) {
				activeIds.add(p.getId());
			}
		}
		for (Profile p : m.result.getActiveExternalProfiles()) {
			activeIds.add(p.getId());
		}
		JsonArray profiles = new JsonArray();
		Set<String> listed = new LinkedHashSet<>();
		// Each id is listed once, and the first model in getModelIds order that declares it
		// supplies the source.
		for (String id : m.result.getModelIds()) {
			Model raw = m.result.getRawModel(id);
			// Only models read from a POM file list their profiles.
			if (raw == null || raw.getPomFile() == null) {
				continue;
			}
			for (Profile p : raw.getProfiles()) {
				if (!listed.add(p.getId())) {
					continue;
				}
				JsonObject o = new JsonObject();
				o.addProperty("id", p.getId());
				o.addProperty("active", activeIds.contains(p.getId()));
				o.addProperty("activeByDefault", p.getActivation() != null && p.getActivation().isActiveByDefault());
				o.addProperty("source", raw.getPomFile().getAbsolutePath());
				profiles.add(o);
			}
		}
		out.add("profiles", profiles);

		JsonArray plugins = new JsonArray();
		Build build = model.getBuild();
		if (build != null) {
			for (Plugin p : build.getPlugins()) {
				JsonObject o = new JsonObject();
				o.addProperty("groupId", p.getGroupId());
				o.addProperty("artifactId", p.getArtifactId());
				o.addProperty("version", p.getVersion());
				o.addProperty("prefix", prefix(p.getArtifactId()));
				JsonArray goals = new JsonArray();
				Set<String> g = new LinkedHashSet<>();
				// Goals from all executions, deduplicated in first-seen order.
				for (PluginExecution e : p.getExecutions()) {
					g.addAll(e.getGoals());
				}
				g.forEach(goals::add);
				o.add("executionGoals", goals);
				plugins.add(o);
			}
		}
		out.add("plugins", plugins);

		JsonObject managed = new JsonObject();
		if (build != null && build.getPluginManagement() != null) {
			for (Plugin p : build.getPluginManagement().getPlugins()) {
				// Keyed by groupId:artifactId; a later entry with the same key overwrites the
				// earlier version.
				managed.addProperty(p.getGroupId() + ":" + p.getArtifactId(), p.getVersion());
			}
		}
		out.add("managedPlugins", managed);
		out.addProperty("wrapper", Files.isRegularFile(root.toPath().resolve(".mvn").resolve("wrapper")
				.resolve("maven-wrapper.properties")));
		return out;
	}

	/** The goal prefix of a plugin: the {@code maven-} and {@code -maven-plugin} are not part of it. */
	static String prefix(String artifactId) {
		// "maven-compiler-plugin" gives "compiler", "spring-boot-maven-plugin" gives
		// "spring-boot", and other names are returned unchanged.
		if (artifactId.startsWith("maven-") && artifactId.endsWith("-plugin")) {
			return artifactId.substring("maven-".length(), artifactId.length() - "-plugin".length());
		}
		if (artifactId.endsWith("-maven-plugin")) {
			return artifactId.substring(0, artifactId.length() - "-maven-plugin".length());
		}
		return artifactId;
	}

	// ---- generated sources ----------------

	/** The phases whose executions count as source generation. */
	static final Set<String> GENERATE_PHASES = Set.of("generate-sources", "process-sources");

	/** Known generator plugins, for executions that name no phase. */
	static final Set<String> GENERATORS = Set.of("modello-maven-plugin", "antlr4-maven-plugin", "antlr3-maven-plugin",
			"maven-antlr-plugin", "javacc-maven-plugin", "ph-javacc-maven-plugin", "jaxb2-maven-plugin",
			"maven-jaxb2-plugin", "jaxb-maven-plugin", "cxf-codegen-plugin", "protobuf-maven-plugin",
			"protoc-jar-maven-plugin", "openapi-generator-maven-plugin", "swagger-codegen-maven-plugin",
			"avro-maven-plugin", "jooq-codegen-maven", "templating-maven-plugin", "xmlbeans-maven-plugin",
			"jsonschema2pojo-maven-plugin", "wsimport-maven-plugin", "jaxws-maven-plugin", "thrift-maven-plugin");

	/**
	 * {@code process-sources} when a plugin other than build-helper has an execution bound to a
	 * generate phase, or, without a phase, is a known generator with goals; otherwise null.
	 */
	static String generator(Model model) {
		// Returns at the first matching execution.
		if (model.getBuild() == null) {
			return null;
		}
		for (Plugin p : model.getBuild().getPlugins()) {
			if (!"build-helper-maven-plugin".equals(p.getArtifactId())) {
				for (PluginExecution e : p.getExecutions()) {
					// An execution with a phase counts only for a generate phase, whatever the
					// plugin; without a phase it counts only for a listed generator that names
					// goals. So antlr4-maven-plugin bound to compile does not count.
					if (e.getPhase() != null ? GENERATE_PHASES.contains(e.getPhase())
							: GENERATORS.contains(p.getArtifactId()) && !e.getGoals().isEmpty()) {
						return "process-sources";
					}
				}
			}
		}
		return null;
	}

	// ---- little -----------------

	static Plugin plugin(Model model, String key) {
		// Matches groupId:artifactId exactly in <build><plugins>.
		if (model.getBuild() == null) {
			return null;
		}
		for (Plugin p : model.getBuild().getPlugins()) {
			if (key.equals(p.getGroupId() + ":" + p.getArtifactId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * A plugin declared in {@code <build><plugins>}, or else the one in {@code <build><pluginManagement>}.
	 */
	static Plugin lifecyclePlugin(Model model, String key) {
		// Build plugins win; pluginManagement is searched only when the plugin is not declared in
		// plugins.
		Plugin own = plugin(model, key);
		if (own != null || model.getBuild() == null || model.getBuild().getPluginManagement() == null) {
			return own;
		}
		for (Plugin p : model.getBuild().getPluginManagement().getPlugins()) {
			if (key.equals(p.getGroupId() + ":" + p.getArtifactId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * {@code <configuration>} for one execution, merged over the plugin's own; the plugin's own when no
	 * execution has that id.
	 */
	static Xpp3Dom config(Plugin plugin, String execution) {
		// A null plugin gives null, which child, text and value all treat as "not configured".
		if (plugin == null) {
			return null;
		}
		for (PluginExecution e : plugin.getExecutions()) {
			if (execution.equals(e.getId())) {
				return merged(plugin, e);
			}
		}
		return (Xpp3Dom) plugin.getConfiguration();
	}

	/**
	 * Copies both trees before merging, because mergeXpp3Dom writes into its first argument; this
	 * keeps the model's own configuration unchanged. The execution's copy is passed first and
	 * dominates.
	 */
	private static Xpp3Dom merged(Plugin plugin, PluginExecution e) {
		Xpp3Dom own = (Xpp3Dom) e.getConfiguration();
		Xpp3Dom base = (Xpp3Dom) plugin.getConfiguration();
		if (own == null) {
			return base;
		}
		return base == null ? own : Xpp3Dom.mergeXpp3Dom(new Xpp3Dom(own), new Xpp3Dom(base));
	}

	/**
	 * Null-safe, so lookups can be chained through missing elements.
	 */
	static Xpp3Dom child(Xpp3Dom dom, String name) {
		return dom == null ? null : dom.getChild(name);
	}

	/**
	 * Blank or missing values give null; others are trimmed.
	 */
	static String text(Xpp3Dom dom, String name) {
		Xpp3Dom c = child(dom, name);
		return c == null || c.getValue() == null || c.getValue().isBlank() ? null : c.getValue().trim();
	}

	/**
	 * Takes the configuration parameter, else the property when one is named, then interpolates
	 * it. An empty result or one still holding "${" gives null so that callers fall back, e.g.
	 * <release>${jdk}</release> with jdk undefined.
	 */
	private static String value(Xpp3Dom config, String parameter, Properties props, String property) {
		String v = text(config, parameter);
		if (v == null && property != null) {
			v = props.getProperty(property);
		}
		if (v == null) {
			return null;
		}
		v = interpolate(v.trim(), props);
		return v.isEmpty() || v.contains("${") ? null : v;
	}

	/**
	 * Up to five passes resolve nested properties: with a=${b} and b=17, "${a}" becomes "${b}"
	 * then "17". Unknown placeholders stay literal, and a pass that changes nothing ends the loop.
	 */
	static String interpolate(String s, Properties props) {
		if (s == null || !s.contains("${")) {
			return s;
		}
		for (int i = 0; i < 5 && s.contains("${"); i++) {
			Matcher m = PROPERTY.matcher(s);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				String v = props.getProperty(m.group(1));
				// quoteReplacement keeps "$" and "\" in property values literal.
				m.appendReplacement(out, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(out);
			if (out.toString().equals(s)) {
				break;
			}
			s = out.toString();
		}
		return s;
	}

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

	private static String firstNonNull(String... values) {
		for (String v : values) {
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static final String COMPILER = "org.apache.maven.plugins:maven-compiler-plugin";
	static final String SPRING_BOOT = "org.springframework.boot:spring-boot-maven-plugin";

	// ---- the reactor -----------------

	/**
	 * The reactor, as a workspace reader: a sibling module is resolved to its output directories, the
	 * way {@code mvn} resolves one that was not installed.
	 */
	static final class Reactor implements WorkspaceReader {
		/**
		 * A built module's coordinates, POM, class directories and module path.
		 */
		record Entry(String groupId, String artifactId, String version, File pom, Path classes, Path testClasses,
					 String path) {
		}

		/**
		 * Keyed by groupId:artifactId and holding built modules only; a later module with the same
		 * key replaces the earlier entry.
		 */
		private final Map<String, Entry> byGa = new LinkedHashMap<>();
		/**
		 * Keyed by groupId:artifactId:version, from the literal scan and again from built models.
		 */
		private final Map<String, File> rawPoms = new LinkedHashMap<>();
		private final WorkspaceRepository repository = new WorkspaceRepository("reactor");

		/** Every module under the root, for the resolver to find their POMs. */
		void scan(File root) {
			Deque<File> queue = new ArrayDeque<>();
			queue.add(new File(root, "pom.xml"));
			Set<String> seen = new LinkedHashSet<>();
			while (!queue.isEmpty()) {
				File pom = queue.removeFirst();
				if (!pom.isFile() || !seen.add(pom.getAbsolutePath()) || seen.size() > 2000) {
					continue;
				}
				// Read the coordinates and the modules literally, without building the model.
				try {
					String text = Files.readString(pom.toPath());
					String[] gav = rawCoordinates(text);
					if (gav != null) {
						rawPoms.put(gav[0] + ":" + gav[1] + ":" + gav[2], pom);
					}
					Matcher m = MODULE.matcher(text);
					while (m.find()) {
						// The pattern matches any <module> element in the raw text, including
						// those inside profiles.
						File f = new File(pom.getParentFile(), m.group(1).trim());
						queue.add(f.isDirectory() ? new File(f, "pom.xml") : f);
					}
				} catch (IOException | RuntimeException ignored) {
				}
			}
		}

		/**
		 * Record a module whose model was built: its coordinates, POM and output directories.
		 */
		void add(Model model, File pom) {
			Build b = model.getBuild() == null ? new Build() : model.getBuild();
			File dir = pom.getParentFile();
			// The first module is the root ":", every other one is named by its artifactId.
			String path = byGa.isEmpty() ? ":" : ":" + model.getArtifactId();
			byGa.put(model.getGroupId() + ":" + model.getArtifactId(), new Entry(model.getGroupId(),
					model.getArtifactId(), model.getVersion(), pom,
					MavenSync.path(dir, b.getOutputDirectory(), "target/classes"),
					MavenSync.path(dir, b.getTestOutputDirectory(), "target/test-classes"), path));
			// The effective coordinates are recorded too, so a POM is found even when its literal
			// version was a property the scan could not read.
			rawPoms.put(model.getGroupId() + ":" + model.getArtifactId() + ":" + model.getVersion(), pom);
		}

		Entry module(Artifact a) {
			Entry e = byGa.get(a.getGroupId() + ":" + a.getArtifactId());
			// A dependency on another version of a reactor module is treated as an external
			// artifact.
			return e != null && e.version.equals(a.getBaseVersion()) ? e : null;
		}

		File pom(String g, String a, String v) {
			return rawPoms.get(g + ":" + a + ":" + v);
		}

		List<Entry> entries() {
			return new ArrayList<>(byGa.values());
		}

		@Override
		public WorkspaceRepository getRepository() {
			return repository;
		}

		@Override
		public File findArtifact(Artifact artifact) {
			// POM requests come from the POM map, including modules that are scanned but not yet
			// built.
			if ("pom".equals(artifact.getExtension())) {
				return pom(artifact.getGroupId(), artifact.getArtifactId(), artifact.getBaseVersion());
			}
			Entry e = module(artifact);
			if (e == null) {
				return null;
			}
			// The class directories themselves are returned, not jars; a "tests" classifier gets
			// the test output.
			return "tests".equals(artifact.getClassifier()) ? e.testClasses.toFile() : e.classes.toFile();
		}

		@Override
		public List<String> findVersions(Artifact artifact) {
			// A built module reports its effective version.
			Entry e = byGa.get(artifact.getGroupId() + ":" + artifact.getArtifactId());
			if (e != null) {
				return List.of(e.version);
			}
			// A module that was scanned but not built yet is known only by its raw coordinates.
			for (String key : rawPoms.keySet()) {
				// Raw keys are group:artifact:version, so the split gives three parts; the first
				// scanned match wins.
				String[] p = key.split(":");
				if (p[0].equals(artifact.getGroupId()) && p[1].equals(artifact.getArtifactId())) {
					return List.of(p[2]);
				}
			}
			return List.of();
		}
	}

	private static final Pattern MODULE = Pattern.compile("<module>\\s*([^<]+?)\\s*</module>");

	/**
	 * The coordinates a POM declares for itself, read literally, with the groupId and version falling back
	 * to the parent's. Null when one is missing, or when the version is a property other than
	 * {@code ${revision}}.
	 */
	private static final Pattern PARENT_BLOCK = Pattern.compile("<parent>(.*?)</parent>", Pattern.DOTALL);
	/**
	 * Top-level blocks whose groupId, artifactId or version tags belong to something other than
	 * the project; the \1 backreference makes each match end at the same tag name it opened with.
	 */
	private static final Pattern DEPENDENCIES_ETC = Pattern.compile("<(parent|dependencies|dependencyManagement|build|profiles|reporting|modules|properties|distributionManagement|repositories|pluginRepositories)>.*?</\\1>", Pattern.DOTALL);
	/**
	 * For a POM with a parent groupId org.x and version 1.0 that declares only artifactId app,
	 * this gives {org.x, app, 1.0}.
	 */
	static String[] rawCoordinates(String text) {
		// Comments are removed first so commented-out tags are not read.
		String noComments = text.replaceAll("(?s)<!--.*?-->", "");
		// With those blocks removed, the first groupId, artifactId and version left are the
		// project's own.
		String top = DEPENDENCIES_ETC.matcher(noComments).replaceAll("");
		// The parent block is searched in the comment-free text, before the blocks are removed.
		Matcher parent = PARENT_BLOCK.matcher(noComments);
		String pg = null;
		String pv = null;
		if (parent.find()) {
			pg = tag(parent.group(1), "groupId");
			pv = tag(parent.group(1), "version");
		}
		String g = firstNonNull(tag(top, "groupId"), pg);
		String a = tag(top, "artifactId");
		String v = firstNonNull(tag(top, "version"), pv);
		// && binds tighter than ||, so a version is rejected when it contains "${" and is not
		// exactly "${revision}", which is kept literally.
		return g == null || a == null || v == null || v.contains("${") && !v.equals("${revision}") ? null : new String[]{g, a, v};
	}

	private static String tag(String text, String name) {
		// Takes the first occurrence, with surrounding whitespace excluded from the group.
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<]+?)\\s*</" + name + ">").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	// ---- the model resolver -----------------

	/**
	 * Resolves parents and imported POMs: from the reactor when the module is here, otherwise from the
	 * repositories, with a version range replaced by the highest version available.
	 */
	static final class Resolver implements ModelResolver {
		private final RepositorySystem system;
		private final RepositorySystemSession session;
		private final List<RemoteRepository> repositories;
		/**
		 * Ids already known, so addRepository can tell a new repository from one with a known id.
		 */
		private final Set<String> ids = new LinkedHashSet<>();
		private final Reactor reactor;

		Resolver(RepositorySystem system, RepositorySystemSession session, List<RemoteRepository> repositories,
				 Reactor reactor) {
			this.system = system;
			this.session = session;
			// Copied, so repositories added later do not change the caller's list.
			this.repositories = new ArrayList<>(repositories);
			this.reactor = reactor;
			repositories.forEach(r -> ids.add(r.getId()));
		}

		@Override
		public ModelSource resolveModel(String groupId, String artifactId, String version) throws UnresolvableModelException {
			// A POM from the reactor is read straight from the workspace.
			File local = reactor.pom(groupId, artifactId, version);
			if (local != null) {
				return new FileModelSource(local);
			}
			Artifact pom = new DefaultArtifact(groupId, artifactId, "", "pom", version);
			try {
				ArtifactResult r = system.resolveArtifact(session, new ArtifactRequest(pom, repositories, null));
				// On success the POM's local file is returned; a failed resolution becomes an
				// UnresolvableModelException.
				return new FileModelSource(r.getArtifact().getFile());
			} catch (ArtifactResolutionException e) {
				throw new UnresolvableModelException(e.getMessage(), groupId, artifactId, version, e);
			}
		}

		@Override
		public ModelSource resolveModel(Parent parent) throws UnresolvableModelException {
			// The parent's version is replaced in place, so a range becomes the concrete version
			// that was loaded.
			parent.setVersion(highest(parent.getGroupId(), parent.getArtifactId(), parent.getVersion()));
			return resolveModel(parent.getGroupId(), parent.getArtifactId(), parent.getVersion());
		}

		@Override
		public ModelSource resolveModel(Dependency dependency) throws UnresolvableModelException {
			dependency.setVersion(highest(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion()));
			return resolveModel(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion());
		}

		private String highest(String g, String a, String version) throws UnresolvableModelException {
			// Only versions starting with "[" or "(" are ranges; anything else, including null, is
			// returned unchanged.
			if (version == null || !(version.startsWith("[") || version.startsWith("("))) {
				return version;
			}
			try {
				VersionRangeResult r = system.resolveVersionRange(session,
						new VersionRangeRequest(new DefaultArtifact(g, a, "", "pom", version), repositories, null));
				if (r.getHighestVersion() == null) {
					// An empty range fails as unresolvable rather than returning null.
					throw new UnresolvableModelException("no version of " + g + ":" + a + " in " + version, g, a, version);
				}
				return r.getHighestVersion().toString();
			} catch (VersionRangeResolutionException e) {
				throw new UnresolvableModelException(e.getMessage(), g, a, version, e);
			}
		}

		@Override
		public void addRepository(org.apache.maven.model.Repository repository) throws InvalidRepositoryException {
			addRepository(repository, false);
		}

		@Override
		public void addRepository(org.apache.maven.model.Repository repository, boolean replace) throws InvalidRepositoryException {
			// When the session ignores repositories declared in descriptors, POM repositories are
			// not added.
			if (session.isIgnoreArtifactDescriptorRepositories()) {
				return;
			}
			// A new id is appended; a known id is ignored unless replace is set, in which case the
			// old entry is removed and the new one appended.
			if (!ids.add(repository.getId())) {
				if (!replace) {
					return;
				}
				// A repository with a known id replaces the old one, which is removed first.
				repositories.removeIf(r -> r.getId().equals(repository.getId()));
			}
			// Passed through newResolutionRepositories for mirrors, proxies and authentication.
			List<RemoteRepository> added = system.newResolutionRepositories(session, List.of(remote(repository)));
			repositories.addAll(added);
		}

		@Override
		public ModelResolver newCopy() {
			// The copy gets its own list and id set, so repositories it adds do not reach this
			// resolver.
			Resolver copy = new Resolver(system, session, repositories, reactor);
			copy.ids.addAll(ids);
			return copy;
		}
	}
}
