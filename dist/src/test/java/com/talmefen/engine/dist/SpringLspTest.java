/*
 * Writes a small single-module Spring project built with Maven, starts one engine on it before all
 * tests and shuts it down after. The tests run in a fixed order because each leaves state that the
 * next relies on. The first two read the initial scan: diagnostics, code actions and inlay hints
 * on ShopService, then the bean, endpoint, injection and profile requests. The third opens the
 * properties files and checks their diagnostics, completion, hover and definition. The fourth
 * edits Java sources through didChange, and the fifth switches the active profiles by mode and by
 * saving the properties file, following ShopController's diagnostics.
 */
package com.talmefen.engine.dist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Spring jobs of {@code snout-engine lsp} on a small Spring project, one engine for the class:
 * the scan, the model requests, the properties files, then an edit and the profiles, which change
 * what the earlier ones see.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpringLspTest {

    /**
     * Static, since the project and the engine live for the whole class.
     */
    @TempDir
    static Path dir;
    static Path project;
    /**
     * The single engine client; it stays null until start assigns it, which stop checks.
     */
    static LspClient lsp;

    static final String SERVICE = """
            package demo;

            import org.springframework.beans.factory.annotation.Autowired;
            import org.springframework.beans.factory.annotation.Value;
            import org.springframework.stereotype.Service;

            @Service
            public class ShopService {
                private final Repo repo;

                @Autowired
                private Mailer mailer;

                @Value("${shop.title:Demo}")
                private String title;

                public ShopService(Repo repo) {
                    this.repo = repo;
                }
            }
            """;

    @BeforeAll
    static void start() throws IOException {
        project = dir.resolve("shop");
        // The versions are dist's test dependencies, so the build has them in the local repository.
        write("pom.xml", """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>demo</groupId><artifactId>shop</artifactId><version>1.0</version>
                  <properties><maven.compiler.release>17</maven.compiler.release></properties>
                  <dependencies>
                    <dependency><groupId>org.springframework</groupId><artifactId>spring-web</artifactId><version>6.2.19</version></dependency>
                    <dependency><groupId>org.springframework</groupId><artifactId>spring-context</artifactId><version>6.2.19</version></dependency>
                    <dependency><groupId>org.springframework.boot</groupId><artifactId>spring-boot</artifactId><version>3.5.6</version></dependency>
                  </dependencies>
                </project>
                """);
        // Repo, Mailer and Clock are bare interfaces, and only Repo gets implementations (SqlRepo
        // and MemoryRepo), so a Repo injection is ambiguous and a Mailer one is missing.
        java("Repo", "public interface Repo {}");
        java("Mailer", "public interface Mailer {}");
        java("Clock", "public interface Clock {}");
        java("SqlRepo", "import org.springframework.stereotype.Repository;\n\n@Repository public class SqlRepo implements Repo {}");
        java("MemoryRepo", "import org.springframework.stereotype.Repository;\n\n@Repository public class MemoryRepo implements Repo {}");
        // DevClock is the only Clock and applies only under the dev profile, which the last test
        // switches.
        java("DevClock", """
                import org.springframework.context.annotation.Profile;
                import org.springframework.stereotype.Component;

                @Component @Profile("dev") public class DevClock implements Clock {}""");
        // Gateway is the project's own stereotype, meta-annotated with @Component, so PayGateway
        // becomes a bean named payGateway while Gateway itself does not.
        java("Gateway", "import org.springframework.stereotype.Component;\n\n@Component public @interface Gateway {}");
        java("PayGateway", "@Gateway public class PayGateway {}");
        java("ShopApp", """
                import org.springframework.boot.context.properties.EnableConfigurationProperties;
                import org.springframework.context.annotation.ComponentScan;
                import org.springframework.context.annotation.Configuration;

                @Configuration @ComponentScan @EnableConfigurationProperties(ShopProperties.class) public class ShopApp {}""");
        java("ShopProperties", """
                import org.springframework.boot.context.properties.ConfigurationProperties;

                @ConfigurationProperties(prefix = "shop")
                public class ShopProperties {
                    /** How many items a page shows. */
                    private int pageSize = 20;
                    public int getPageSize() { return pageSize; }
                    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
                    private int mask = 0xFF;
                    public int getMask() { return mask; }
                    public void setMask(int mask) { this.mask = mask; }
                    @org.springframework.boot.context.properties.NestedConfigurationProperty
                    private final org.springframework.boot.web.server.Ssl ssl = new org.springframework.boot.web.server.Ssl();
                    public org.springframework.boot.web.server.Ssl getSsl() { return ssl; }
                }""");
        // ShopController needs a Clock, so it has no candidate once dev is not active; its one
        // handler maps GET /items/{id}.
        java("ShopController", """
                import org.springframework.web.bind.annotation.GetMapping;
                import org.springframework.web.bind.annotation.PathVariable;
                import org.springframework.web.bind.annotation.RestController;

                @RestController
                public class ShopController {
                    public ShopController(ShopService service, Clock clock) {}
                    @GetMapping("/items/{id}")
                    public String item(@PathVariable String id) { return id; }
                }""");
        write("src/main/java/demo/ShopService.java", SERVICE);
        // Each line serves a check: shop.title feeds the inlay hint, page-size=many is not an
        // integer, shop.colour is not a known property, and dev is the profile the configuration
        // activates.
        write("src/main/resources/application.properties", "shop.title=Shop\nshop.page-size=many\nshop.colour=red\nspring.profiles.active=dev\n");
        write("src/main/resources/application-dev.yml", "shop:\n  page-size: 50\n  nope: 1\n");
        lsp = LspClient.start(project, dir.resolve("cache"));
        lsp.initialize(project);
    }

    @AfterAll
    static void stop() throws Exception {
        // stop may run after start failed before the client existed.
        if (lsp != null) {
            try {
                // close runs in the finally even when the shutdown assertion fails.
                assertEquals(0, lsp.shutdown());
            } finally {
                lsp.close();
            }
        }
    }

    @Test
    @Order(1)
    void theScanFlagsInjectionsWithQuickFixesAndHintsValues() throws IOException {
        // The first scan can take a while, so this waits up to three minutes for both the missing
        // Mailer and the ambiguous Repo to be flagged.
        lsp.await(diagnostics("ShopService.java", d -> d.contains("spring.missingBean") && d.contains("spring.ambiguousBean")),
                Duration.ofMinutes(3));
        JsonObject params = document("ShopService.java");
        JsonObject range = new JsonObject();
        range.add("start", position(0, 0));
        range.add("end", position(30, 0));
        params.add("range", range);
        params.add("context", new JsonObject());
        JsonArray actions = lsp.request("textDocument/codeAction", params).getAsJsonArray("result");
        // Sorted titles: one @Qualifier fix per Repo candidate, plus the optional fix for the
        // missing Mailer.
        assertEquals(List.of("Inject 'memoryRepo' with @Qualifier", "Inject 'sqlRepo' with @Qualifier",
                "Make it optional: @Autowired(required = false)"), strings(actions, "title").stream().sorted().toList());
        // The qualifier edit inserts the annotation text followed by a space.
        assertTrue(actions.toString().contains("\"newText\":\"@Qualifier(\\\"sqlRepo\\\") \""), actions.toString());

        // inlayHint takes the same document and range but no context.
        params.remove("context");
        JsonArray hints = lsp.request("textDocument/inlayHint", params).getAsJsonArray("result");
        // The one hint is the value of ${shop.title:Demo} taken from application.properties, not
        // the default.
        assertEquals(List.of("= Shop"), strings(hints, "label"));
    }

    @Test
    @Order(2)
    void beansEndpointsInjectionsAndProfiles() throws IOException {
        JsonObject module = result("snout/springBeans", new JsonObject()).getAsJsonArray("modules").get(0).getAsJsonObject();
        // Bean names are the decapitalized class names. The interfaces and the Gateway annotation
        // are absent, and devClock is listed although it depends on a profile.
        assertEquals(List.of("devClock", "memoryRepo", "payGateway", "shopApp", "shopController", "shopProperties", "shopService", "sqlRepo"),
                strings(module.getAsJsonArray("beans"), "name").stream().sorted().toList());
        JsonObject endpoint = result("snout/springEndpoints", new JsonObject()).getAsJsonArray("endpoints").get(0).getAsJsonObject();
        // The one endpoint's path and method arrays, as JSON, joined with the handler's method
        // name.
        assertEquals("[\"/items/{id}\"] [\"GET\"] item", endpoint.get("paths") + " " + endpoint.get("methods") + " "
                + endpoint.get("handler").getAsString());

        JsonObject byPath = new JsonObject();
        byPath.addProperty("path", file("ShopService.java").toString());
        JsonObject injections = result("snout/springInjections", byPath);
        // A request by file path and one by textDocument uri must give the same answer.
        assertEquals(result("snout/springInjections", document("ShopService.java").getAsJsonObject("textDocument")), injections);
        StringBuilder statuses = new StringBuilder();
        // Collects names and statuses in line order, each as name=status followed by a space.
        for (JsonElement line : injections.getAsJsonArray("lines")) {
            for (JsonElement i : line.getAsJsonObject().getAsJsonArray("injections")) {
                statuses.append(i.getAsJsonObject().get("name").getAsString()).append('=')
                        .append(i.getAsJsonObject().get("status").getAsString()).append(' ');
            }
        }
        assertEquals("mailer=missing title=value repo=ambiguous ", statuses.toString());
        // With neither a path nor a document, the request fails with JSON-RPC's invalid-params
        // code.
        assertEquals(-32602, lsp.request("snout/springInjections", new JsonObject()).getAsJsonObject("error").get("code").getAsInt());

        JsonObject profiles = result("snout/springProfiles", new JsonObject());
        // Before any setting the mode is any, and configActive holds what spring.profiles.active
        // says.
        assertEquals("any", profiles.get("mode").getAsString());
        JsonObject m = profiles.getAsJsonArray("modules").get(0).getAsJsonObject();
        assertEquals("[\"dev\"]", m.get("configActive").toString());
        assertEquals(List.of("dev"), strings(m.getAsJsonArray("known"), "name"));
    }

    @Test
    @Order(3)
    void propertiesFilesCompleteHoverGoToTheirKeysAndAreChecked() throws IOException {
        open("application.properties");
        open("application-dev.yml");
        // page-size=many fails its int binding and shop.colour is unknown; the YAML has its own
        // unknown key, shop.nope.
        lsp.await(diagnostics("application.properties", d -> d.contains("'many' is not a whole number (Integer)")
                && d.contains("Unknown property 'shop.colour'")), LspClient.ANSWER);
        lsp.await(diagnostics("application-dev.yml", d -> d.contains("Unknown property 'shop.nope'")), LspClient.ANSWER);

        JsonObject keys = result("textDocument/completion", at("application.properties", 0, 5));
        assertTrue(strings(keys.getAsJsonArray("items"), "label").containsAll(List.of("shop.page-size", "shop.title",
                "shop.ssl.key-store")), keys.toString());
        assertTrue(keys.toString().contains("Default: `0xFF`"), keys.toString());
        JsonObject values = result("textDocument/completion", at("application.properties", 3, 23));
        assertEquals(List.of("dev"), strings(values.getAsJsonArray("items"), "label"));
        JsonObject hover = result("textDocument/hover", at("application.properties", 1, 7));
        assertTrue(hover.toString().contains("How many items a page shows."), hover.toString());

        JsonObject target = lsp.request("textDocument/definition", at("application-dev.yml", 1, 4))
                .getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals(file("ShopProperties.java").toUri().toString(), target.get("uri").getAsString());
        assertEquals(7, target.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
    }

    @Test
    @Order(4)
    void anEditUpdatesTheModel() throws IOException {
        open("ShopService.java");
        // Qualifying the constructor's Repo with sqlRepo ends the ambiguity, while the missing
        // Mailer stays flagged.
        change("ShopService.java", SERVICE.replace("(Repo repo)",
                "(@org.springframework.beans.factory.annotation.Qualifier(\"sqlRepo\") Repo repo)"));
        lsp.await(diagnostics("ShopService.java", d -> d.contains("spring.missingBean") && !d.contains("spring.ambiguousBean")),
                LspClient.ANSWER);
        // A class marked only with the project's own stereotype is parsed again, so its injections stay checked.
        open("PayGateway.java");
        // Gives PayGateway a constructor that needs the missing Mailer.
        change("PayGateway.java", Files.readString(file("PayGateway.java")).replace("{}", "{ public PayGateway(Mailer mailer) {} }"));
        lsp.await(diagnostics("PayGateway.java", d -> d.contains("spring.missingBean")), LspClient.ANSWER);
    }

    @Test
    @Order(5)
    void profilesComeFromTheConfigurationAndAreReadAgainOnSave() throws IOException {
        JsonObject config = new JsonObject();
        config.addProperty("mode", "config");
        // Config mode keeps the configured dev profile, under which no bean is inactive.
        assertEquals("[\"dev\"] 0", activeAndInactive(result("snout/springSetProfiles", config)));

        Path properties = file("application.properties");
        // The file is changed on disk and then only announced by didSave, so the engine has to
        // read it again itself.
        Files.writeString(properties, Files.readString(properties).replace("active=dev", "active=prod"));
        lsp.notify("textDocument/didSave", document("application.properties"));
        // Under prod, ShopController's Clock must be reported as having no bean, and the profiles
        // answer must show prod with one inactive bean.
        lsp.await(diagnostics("ShopController.java", d -> d.contains("No bean of type 'demo.Clock' found")), LspClient.ANSWER);
        assertEquals("[\"prod\"] 1", activeAndInactive(result("snout/springProfiles", new JsonObject())));

        JsonObject chosen = new JsonObject();
        chosen.addProperty("mode", "chosen");
        chosen.add("profiles", new JsonArray());
        chosen.getAsJsonArray("profiles").add("dev");
        // Chosen mode with dev overrides the configured prod, and ShopController's diagnostics
        // must return to an empty list.
        assertEquals("[\"dev\"] 0", activeAndInactive(result("snout/springSetProfiles", chosen)));
        lsp.await(diagnostics("ShopController.java", "[]"::equals), LspClient.ANSWER);
    }

    private static String activeAndInactive(JsonObject profiles) {
        JsonObject m = profiles.getAsJsonArray("modules").get(0).getAsJsonObject();
        // The module's active profiles as JSON, followed by its inactive bean count.
        return m.get("active") + " " + m.get("inactiveBeans");
    }

    /** A publishDiagnostics for the file whose diagnostics, as JSON text, match. */
    private static Predicate<JsonObject> diagnostics(String name, Predicate<String> matches) {
        String uri = file(name).toUri().toString();
        // Responses have no method member, so the member is checked before it is read; the
        // diagnostics array is matched as its JSON text.
        return m -> "textDocument/publishDiagnostics".equals(m.has("method") ? m.get("method").getAsString() : null)
                && uri.equals(m.getAsJsonObject("params").get("uri").getAsString())
                && matches.test(m.getAsJsonObject("params").get("diagnostics").toString());
    }

    private static JsonObject result(String method, JsonObject params) throws IOException {
        JsonObject answer = lsp.request(method, params);
        // An error answer fails here with its text, instead of surfacing later as a null result.
        assertTrue(answer.has("result"), answer.toString());
        return answer.getAsJsonObject("result");
    }

    private static void open(String name) throws IOException {
        JsonObject params = document(name);
        // didOpen carries the text as read from disk.
        params.getAsJsonObject("textDocument").addProperty("text", Files.readString(file(name)));
        lsp.notify("textDocument/didOpen", params);
    }

    private static void change(String name, String text) throws IOException {
        JsonObject params = document(name);
        JsonObject whole = new JsonObject();
        whole.addProperty("text", text);
        params.add("contentChanges", new JsonArray());
        // A single change with text and no range replaces the whole document.
        params.getAsJsonArray("contentChanges").add(whole);
        lsp.notify("textDocument/didChange", params);
    }

    private static JsonObject at(String name, int line, int character) {
        JsonObject params = document(name);
        params.add("position", position(line, character));
        return params;
    }

    private static JsonObject document(String name) {
        JsonObject document = new JsonObject();
        document.addProperty("uri", file(name).toUri().toString());
        JsonObject params = new JsonObject();
        params.add("textDocument", document);
        return params;
    }

    private static JsonObject position(int line, int character) {
        JsonObject position = new JsonObject();
        position.addProperty("line", line);
        position.addProperty("character", character);
        return position;
    }

    private static Path file(String name) {
        // Names ending in .java are sources in package demo; anything else is a resource.
        return project.resolve(name.endsWith(".java") ? "src/main/java/demo/" + name : "src/main/resources/" + name);
    }

    private static List<String> strings(JsonArray objects, String member) {
        return objects.asList().stream().map(o -> o.getAsJsonObject().get(member).getAsString()).toList();
    }

    private static void java(String name, String body) throws IOException {
        // Every source gets the package line and a blank line before its body, which shifts the
        // body's lines down by two.
        write("src/main/java/demo/" + name + ".java", "package demo;\n\n" + body + "\n");
    }

    private static void write(String path, String text) throws IOException {
        Path file = project.resolve(path);
        // Creates the parent folders, so any path under the project can be written on first use.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
