/*
 * Checks the bean resolver on one hand-built Facts object. Each test adds injection points to the
 * shared facts, builds a single project around them and runs Resolver.resolve. The verdict is read
 * back from each point's status, beans and message, and from the returned per-file diagnostics.
 * JUnit makes a new instance per test, so the beans start fresh each time, but repeated resolve
 * calls within one test see every point added so far.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResolverTest {

    /**
     * Answers nothing: null for any XML resource and false for the proxy-interface and
     * library-component questions, so only the facts below take part.
     */
    private static final Resolver.Oracle NOTHING = new Resolver.Oracle() {
        @Override
        public Facts xml(String resourcePath, Collection<String> contextModules) {
            return null;
        }

        @Override
        public boolean proxyInterface(String root, String type) {
            return false;
        }

        @Override
        public boolean libraryComponent(String root, String type) {
            return false;
        }
    };

    /** An application scanning demo, beans sqlRepo and memoryRepo (both demo.Repo), and clock (other.Clock, unscanned). */
    private final Facts facts = new Facts();
    private final Facts.BeanDef sql = bean("sqlRepo", "demo", "demo.Repo");
    private final Facts.BeanDef memory = bean("memoryRepo", "demo", "demo.Repo");

    /**
     * The only scan is an application component scan of package demo. clock is declared in package
     * other, outside it, which is what the clock message in the missing-bean test reports.
     */
    ResolverTest() {
        Facts.ScanSpec app = new Facts.ScanSpec();
        app.kind = "componentScan";
        app.application = true;
        app.declaringType = "demo.App";
        app.packages.add("demo");
        facts.scans.add(app);
        bean("clock", "other", "other.Clock");
    }

    @Test
    void twoCandidatesAreAmbiguousWithAQualifierFixEach() {
        Facts.InjectionPoint repo = point("demo.Repo", "repo");
        // The fix object gives where a qualifier would go (line, character, inline, indent). The
        // test expects one quick fix per candidate, titled with that candidate's name.
        repo.fix = new JsonObject();
        repo.fix.addProperty("qualifierLine", 7);
        repo.fix.addProperty("qualifierCharacter", 23);
        repo.fix.addProperty("qualifierInline", true);
        repo.fix.addProperty("indent", "");
        Resolver.Result result = resolve(null);
        assertEquals("ambiguous", repo.status);
        assertEquals(List.of(sql, memory), repo.beans);
        assertTrue(repo.message.startsWith("2 beans of type 'demo.Repo' match: sqlRepo, memoryRepo"), repo.message);
        // The fixes sit under data.fixes of the first diagnostic for Shop.java, in candidate
        // order.
        assertEquals("[Inject 'sqlRepo' with @Qualifier, Inject 'memoryRepo' with @Qualifier]",
                result.diagnostics.get("file:///Shop.java").get(0).getAsJsonObject().getAsJsonObject("data")
                        .getAsJsonArray("fixes").asList().stream().map(f -> f.getAsJsonObject().get("title").getAsString())
                        .toList().toString());
    }

    @Test
    void aQualifierOrPrimaryOrTheNameChoosesOne() {
        Facts.InjectionPoint qualified = point("demo.Repo", "repo");
        qualified.qualifiers.add("memoryRepo");
        // There is no qualifier, but the field name sqlRepo equals a candidate's bean name, which
        // picks that bean.
        Facts.InjectionPoint byName = point("demo.Repo", "sqlRepo");
        resolve(null);
        assertEquals(List.of(memory), qualified.beans);
        assertEquals("resolved", qualified.status);
        assertEquals(List.of(sql), byName.beans);

        // Once memory is primary, it wins when nothing else narrows the two candidates.
        memory.primary = true;
        Facts.InjectionPoint plain = point("demo.Repo", "repo");
        resolve(null);
        assertEquals("resolved", plain.status);
        assertEquals(List.of(memory), plain.beans);
        // A qualifier naming no candidate leaves nothing, primary or not.
        Facts.InjectionPoint wrong = point("demo.Repo", "repo");
        wrong.qualifiers.add("cachedRepo");
        resolve(null);
        assertEquals("missing", wrong.status);
        assertEquals("No bean of type 'demo.Repo' qualified 'cachedRepo' found", wrong.message);
    }

    @Test
    void missingBeansAndWhySomeAreNotClaimed() {
        Facts.InjectionPoint mailer = point("demo.Mailer", "mailer");
        Facts.InjectionPoint optional = point("demo.Mailer", "mailer");
        // The same missing type with required=false gives the status "optional" instead of
        // "missing".
        optional.required = false;
        Facts.InjectionPoint clock = point("other.Clock", "clock");
        Facts.InjectionPoint env = point("org.springframework.core.env.Environment", "env");
        Resolver.Result result = resolve(null);
        assertEquals("missing", mailer.status);
        assertEquals("optional", optional.status);
        assertEquals("framework", env.status);
        assertEquals("No bean of type 'other.Clock' found: other.Clock is not in a scanned package", clock.message);
        assertEquals("spring.missingBean",
                result.diagnostics.get("file:///Shop.java").get(0).getAsJsonObject().get("code").getAsString());

        // Without an application or a scan, nothing says the code runs: no claim.
        facts.scans.clear();
        resolve(null);
        assertEquals("unknown", mailer.status);
    }

    @Test
    void beansOutsideTheActiveProfilesAreNoCandidates() {
        sql.profiles.add("dev");
        Facts.InjectionPoint repo = point("demo.Repo", "repo");
        // With prod active, sql's dev profile removes it, so memory is the only candidate. With
        // dev active, both take part again.
        resolve(Set.of("prod"));
        assertEquals(List.of(memory), repo.beans);
        resolve(Set.of("dev"));
        assertEquals("ambiguous", repo.status);
        // Unknown profiles: a profiled bean is conditional, so the other one alone is not ambiguous.
        resolve(null);
        assertEquals("resolved", repo.status);
    }

    /**
     * Each call builds a fresh project named shop around the same facts, so points and bean
     * changes made earlier in the test carry over. A null set leaves the active profiles unknown.
     */
    private Resolver.Result resolve(Set<String> activeProfiles) {
        Resolver.ProjectInput project = new Resolver.ProjectInput();
        project.name = "shop";
        project.facts.add(facts);
        project.activeProfiles = activeProfiles;
        return new Resolver(Map.of("shop", project), NOTHING).resolve();
    }

    private Facts.BeanDef bean(String name, String pkg, String iface) {
        Facts.BeanDef b = new Facts.BeanDef();
        b.name = name;
        // The type is the package plus the capitalised name, so sqlRepo in demo gives
        // demo.SqlRepo. assignable lists that type and the interface, so the bean matches
        // injection by either.
        b.type = pkg + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        b.declaringType = b.type;
        b.packageName = pkg;
        b.kind = "component";
        b.project = "shop";
        b.assignable.addAll(List.of(b.type, iface));
        facts.beans.add(b);
        return b;
    }

    private Facts.InjectionPoint point(String type, String name) {
        Facts.InjectionPoint i = new Facts.InjectionPoint();
        i.kind = "field";
        i.annotation = "autowired";
        i.declaringType = "demo.Shop";
        i.type = type;
        i.name = name;
        i.loc = new Loc("file:///Shop.java", 7, 28, 7, 32);
        facts.injections.add(i);
        return i;
    }
}
