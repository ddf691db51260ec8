/*
 * Builds a JSON report of the Maven goals available in one build, for a client that lists
 * lifecycle phases and plugin goals per module. `of` keeps the modules of the plan's build that
 * carry a `maven` object, gives each the fixed phase list and the result of `plugins`, and merges
 * their profiles by id. `plugins` combines the packaging's default bindings with the declared
 * plugins, and `descriptor` resolves each plugin jar through one resolver session, caching what
 * `read` parses from its `META-INF/maven/plugin.xml`. A runtime failure is reported in an `error`
 * field alongside whatever modules were gathered before it.
 */
package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Maven goals of a build's modules: the lifecycle phases, the plugins each module uses, and
 * for each plugin the prefix by which it is invoked and the goals its descriptor lists. A plugin
 * whose descriptor cannot be read has no goals listed.
 */
final class MavenGoals {

    /**
     * The lifecycle phases, in order.
     */
    static final List<String> PHASES = List.of(
            "clean",
            "validate", "compile", "test", "package", "verify", "install",
            "site", "deploy");

    /**
     * The plugins bound to the lifecycle by default for jar packaging, at their default versions:
     * what a project with nothing declared has bound to it.
     */
    private static final String[][] JAR_BINDINGS = {
        {"org.apache.maven.plugins", "maven-clean-plugin",    "3.2.0"},
        {"org.apache.maven.plugins", "maven-resources-plugin", "3.3.1"},
        {"org.apache.maven.plugins", "maven-compiler-plugin",  "3.13.0"},
        {"org.apache.maven.plugins", "maven-surefire-plugin",  "3.2.5"},
        {"org.apache.maven.plugins", "maven-jar-plugin",       "3.4.1"},
        {"org.apache.maven.plugins", "maven-install-plugin",   "3.1.2"},
        {"org.apache.maven.plugins", "maven-deploy-plugin",    "3.1.2"},
        {"org.apache.maven.plugins", "maven-site-plugin",      "3.12.1"}
    };

    /**
     * Keyed by "group:artifact:version" and shared across calls and threads; only non-null
     * descriptors are stored, so a plugin that failed to resolve or has no descriptor is tried
     * again on the next call.
     */
    private static final Map<String, JsonObject> DESCRIPTORS = new ConcurrentHashMap<>();

    private MavenGoals() {}

    static JsonObject of(ProjectSync.Plan plan, List<Modules.Ref> all) {
        long start = System.nanoTime();
        JsonObject out = new JsonObject();
        out.addProperty("build", plan.id());
        out.addProperty("rootDir", plan.rootDir().getAbsolutePath());
        out.addProperty("mavenVersion", MavenHome.wrapperVersion(plan.rootDir()));
        out.addProperty("wrapper", MavenHome.wrapper(plan.rootDir()) != null);

        JsonArray modules = new JsonArray();
        JsonArray profiles = new JsonArray();
        List<String> profileIds = new ArrayList<>();
        // A RuntimeException anywhere in here stops the loop and is recorded under "error"; the
        // modules and profiles added before it are still returned.
        try {
            var env = MavenEnv.load(plan.options().offline);
            var session = env.session(new Properties());
            var system = MavenEnv.system();
            // The resolver turns Maven Central into the repositories the session actually uses,
            // applying the settings' mirrors, proxies and credentials.
            List<RemoteRepository> repos = system.newResolutionRepositories(session,
                    List.of(MavenSync.central()));

            for (var m : all) {
                // Only modules of this plan's build are reported; the others in the list belong to
                // other builds.
                if (!m.buildId().equals(plan.id())) {
                    continue;
                }
                var maven = Engine.object(m.project(), "maven");
                if (maven == null) {
                    continue;
                }
                JsonObject module = new JsonObject();
                module.addProperty("module", m.id());
                module.addProperty("project", m.gradlePath());
                module.addProperty("name", Engine.string(maven, "artifactId"));
                module.addProperty("displayName", Engine.string(maven, "name"));
                module.addProperty("packaging", Engine.string(maven, "packaging"));
                module.addProperty("projectDir", m.projectDir().toString());
                module.addProperty("buildFile", Engine.string(m.project(), "buildFile"));
                var phases = new JsonArray();
                PHASES.forEach(phases::add);
                module.add("lifecycle", phases);
                // This may resolve plugin jars for every module, so it makes up most of the time
                // reported in "millis"; the descriptor cache keeps repeated plugin versions cheap.
                module.add("plugins", plugins(maven, session, system, repos));
                modules.add(module);

                var ps = Engine.array(maven, "profiles");
                if (ps != null) {
                    for (JsonElement p : ps) {
                        String id = Engine.string(p.getAsJsonObject(), "id");
                        // The first module that declares a profile id supplies it; a later
                        // module's profile with the same id is dropped, whatever its content.
                        if (!profileIds.contains(id)) {
                            profileIds.add(id);
                            // Copied so that the report does not share JSON elements with the
                            // module's project object.
                            profiles.add(p.deepCopy());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            out.addProperty("error", SnoutEngine.describe(e));
        }
        out.add("modules", modules);
        out.add("profiles", profiles);
        out.addProperty("millis", (System.nanoTime() - start) / 1_000_000);
        return out;
    }

    /**
     * The plugins a module's goals may come from: those its packaging binds to the lifecycle
     * (at their managed versions, unless the packaging is pom) and the declared ones. A declared
     * plugin without a version keeps the version of the bound one, if there is one.
     */
    private static JsonArray plugins(JsonObject maven,
            RepositorySystemSession session, RepositorySystem system, List<RemoteRepository> repos) {
        // Keyed by "group:artifact", insertion-ordered: bindings come first in table order, and a
        // declared plugin with the same key replaces its value but keeps its position.
        Map<String, String[]> plugins = new LinkedHashMap<>();
        // String.valueOf turns a missing packaging into "null", which is not "pom", so such a
        // module gets the jar bindings.
        String packaging = String.valueOf(Engine.string(maven, "packaging"));
        var managed = Engine.object(maven, "managedPlugins");
        if (!"pom".equals(packaging)) {
            for (String[] b : JAR_BINDINGS) {
                // Cloned so that writing a managed version into p[2] does not alter the shared
                // JAR_BINDINGS table.
                var p = b.clone();
                // For war packaging the jar plugin row becomes maven-war-plugin 3.4.0, and the
                // managed-version lookup below then uses the war plugin's key.
                if ("war".equals(packaging) && p[1].equals("maven-jar-plugin")) {
                    p = new String[]{p[0], "maven-war-plugin", "3.4.0"};
                }
                String managedVersion = Engine.string(managed, p[0] + ":" + p[1]);
                if (managedVersion != null) {
                    p[2] = managedVersion;
                }
                plugins.put(p[0] + ":" + p[1], p);
            }
        } else {
            // A pom module gets only the clean, install, deploy and site plugins, at their default
            // versions; managed versions are not applied on this branch.
            for (String[] b : JAR_BINDINGS) {
                if (b[1].equals("maven-clean-plugin") || b[1].equals("maven-install-plugin")
                        || b[1].equals("maven-deploy-plugin") || b[1].equals("maven-site-plugin")) {
                    plugins.put(b[0] + ":" + b[1], b.clone());
                }
            }
        }
        var declared = Engine.array(maven, "plugins");
        if (declared != null) {
            for (JsonElement e : declared) {
                var p = e.getAsJsonObject();
                String g = Engine.string(p, "groupId");
                String a = Engine.string(p, "artifactId");
                String v = Engine.string(p, "version");
                String[] existing = plugins.get(g + ":" + a);
                // A declared plugin without a version inherits the bound one: declaring
                // maven-compiler-plugin bare keeps 3.13.0, or its managed version; a bare plugin
                // with no binding gets a null version.
                plugins.put(g + ":" + a, new String[] {g, a, v != null ? v : existing == null ? null : existing[2]});
            }
        }
        JsonArray out = new JsonArray();
        for (String[] p : plugins.values()) {
            // Without a version nothing is resolved, so the plugin is listed with no goals and a
            // prefix derived from its artifactId.
            JsonObject descriptor = p[2] == null ? null
                    : descriptor(p[0], p[1], p[2], session, system, repos);
            JsonObject o = new JsonObject();
            o.addProperty("groupId", p[0]);
            o.addProperty("artifactId", p[1]);
            o.addProperty("version", p[2]);
            String prefix = descriptor == null ? null : Engine.string(descriptor, "prefix");
            o.addProperty("prefix", prefix != null ? prefix : MavenSync.prefix(p[1]));
            o.add("goals", descriptor == null ? new JsonArray() : descriptor.getAsJsonArray("goals"));
            out.add(o);
        }
        return out;
    }

    /**
     * @return the goal descriptor of a plugin at a version, or null when the version cannot be resolved or the jar has no
     * descriptor
     */
    static JsonObject descriptor(String g, String a, String v,
            RepositorySystemSession session, RepositorySystem system, List<RemoteRepository> repos) {
        String key = g + ":" + a + ":" + v;
        var cached = DESCRIPTORS.get(key);
        if (cached != null) {
            return cached;
        }
        // Any exception, whether from resolution, opening the jar or parsing, yields null and
        // leaves the cache untouched.
        try {
            // An empty classifier and the "jar" extension ask for the plugin's main jar.
            var r = system.resolveArtifact(session, new ArtifactRequest(
                    new DefaultArtifact(g, a, "", "jar", v), repos, null));
            JsonObject d = read(r.getArtifact().getFile());
            if (d != null) {
                DESCRIPTORS.put(key, d);
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The goal descriptor inside a plugin jar, or null when the jar has none.
     */
    static JsonObject read(File jar) throws Exception {
        try (var zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry("META-INF/maven/plugin.xml");
            if (entry == null) {
                return null;
            }
            var factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, a descriptor that contains one fails to parse,
            // and descriptor then returns null for it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc;
            try (InputStream in = zip.getInputStream(entry)) {
                doc = factory.newDocumentBuilder().parse(in);
            }
            var root = doc.getDocumentElement();
            JsonObject out = new JsonObject();
            // The prefix is null when the descriptor has no goalPrefix; plugins then falls back to
            // MavenSync.prefix.
            out.addProperty("prefix", childText(root, "goalPrefix"));
            JsonArray goals = new JsonArray();
            var mojos = child(root, "mojos");
            if (mojos != null) {
                var list = mojos.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    // Only direct `mojo` element children count; whitespace text nodes and other
                    // elements in between are skipped.
                    if (!(list.item(i) instanceof Element mojo) || !"mojo".equals(mojo.getTagName())) {
                        continue;
                    }
                    String goal = childText(mojo, "goal");
                    // A mojo without a goal name and the help goal are left out of the list.
                    if (goal == null || goal.equals("help")) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("name", goal);
                    String description = childText(mojo, "description");
                    o.addProperty("description", description == null ? null : firstSentence(description));
                    o.addProperty("phase", childText(mojo, "phase"));
                    goals.add(o);
                }
            }
            out.add("goals", goals);
            return out;
        }
    }

    /**
     * Strips tags, decodes three entities, collapses whitespace and cuts at the first ". ":
     * "<p>Compiles the sources. Uses javac.</p>" gives "Compiles the sources.". Text with no such
     * break is kept whole, and anything over 160 characters becomes its first 157 plus "...",
     * exactly 160.
     */
    private static String firstSentence(String html) {
        // "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
        String text = html.replaceAll("<[^>]+>", "")
                .replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&").replaceAll("\\s+", " ").trim();
        int dot = text.indexOf(". ");
        // dot > 0 means a text that begins with ". " is not cut there.
        String s = dot > 0 ? text.substring(0, dot + 1) : text;
        return s.length() > 160 ? s.substring(0, 157) + "..." : s;
    }

    /**
     * Looks only at direct children and returns the first match in document order; deeper elements
     * with the same tag are not found.
     */
    private static Element child(Element e, String name) {
        var list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element c && name.equals(c.getTagName())) {
                return c;
            }
        }
        return null;
    }

    private static String childText(Element e, String name) {
        Element c = child(e, name);
        // getTextContent includes the text of nested elements, and the result is trimmed; an
        // element that exists but is empty gives "" rather than null.
        return c == null ? null : c.getTextContent().trim();
    }
}
