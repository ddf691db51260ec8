/*
 * Checks profile expressions against a set of active names, the names an expression mentions, and
 * @Profile's any-of rule. It then writes application files into a temporary folder, reads them
 * into a Config, and checks the active set, the merged values and the known profile names.
 */
package com.talmefen.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilesTest {

    @Test
    void expressions() {
        Set<String> active = Set.of("dev", "qa");
        assertTrue(Profiles.evaluate("dev", active));
        assertFalse(Profiles.evaluate("!dev", active));
        assertTrue(Profiles.evaluate("dev & (prod | qa)", active));
        assertFalse(Profiles.evaluate("dev & !(prod | qa)", active));
        assertTrue(Profiles.evaluate("prod|dev", active));
        // Malformed text is read as far as it goes; a missing operand is false.
        assertTrue(Profiles.evaluate("dev |", active));
        assertFalse(Profiles.evaluate("(", active));
        assertFalse(Profiles.evaluate("", active));
        // The names come in first-seen order, and the second "dev" is dropped.
        assertEquals(List.of("dev", "prod"), Profiles.names("!dev & (prod | dev)"));
        // @Profile: no expression, or any one of them.
        assertTrue(Profiles.matches(List.of(), active));
        assertTrue(Profiles.matches(List.of("prod", "qa"), active));
        assertFalse(Profiles.matches(List.of("!dev"), active));
    }

    @Test
    void activeProfilesAndValuesFromTheFiles(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("application.yml"), """
                spring:
                  profiles:
                    active: dev
                    group:
                      dev: db,cache
                app:
                  name: base
                  port: 1
                ---
                spring.config.activate.on-profile: prod | db
                app.name: prod-doc
                """);
        // Properties win over YAML in the same place.
        Files.writeString(dir.resolve("application.properties"), "app.port=2\n");
        Files.writeString(dir.resolve("application-dev.properties"), "app.Name=dev-file\n");
        Profiles.Config c = Profiles.read(List.of(dir.toFile()));

        // With no override, the active list is the file's dev followed by its group members db and
        // cache, in that order. Passing a list replaces that setting, so only prod is active.
        assertEquals(List.of("dev", "db", "cache"), List.copyOf(Profiles.active(c, null)));
        assertEquals(List.of("prod"), List.copyOf(Profiles.active(c, List.of("prod"))));
        // dev also activates db, which matches the second YAML document, yet
        // application-dev.properties still wins, and its key "app.Name" lands on "app.name".
        assertEquals("dev-file", Profiles.values(c, Profiles.active(c, null)).get("app.name"));
        // prod satisfies the "prod | db" condition, so the second document overrides the base
        // name.
        assertEquals("prod-doc", Profiles.values(c, Set.of("prod")).get("app.name"));
        // qa activates neither the profile file nor the second document, so the first document's
        // value remains.
        assertEquals("base", Profiles.values(c, Set.of("qa")).get("app.name"));
        assertEquals("2", Profiles.values(c, Set.of()).get("app.port"));
        // prod is known only from the on-profile expression, and db and cache only from the group.
        assertTrue(c.known.keySet().containsAll(List.of("dev", "db", "cache", "prod")), c.known.toString());
        assertTrue(c.known.get("dev").contains("application-dev.properties"));

        // Nothing active: the default profile.
        assertEquals(List.of("default"), List.copyOf(Profiles.active(Profiles.read(List.of()), null)));
        assertEquals("dev", Profiles.fileProfile("/x/application-dev.yml"));
        assertNull(Profiles.fileProfile("/x/application.yml"));
        assertTrue(Profiles.namesProfiles("spring.config.activate.on-profile"));
        assertTrue(Profiles.namesProfiles("spring.profiles.group.prod"));
    }
}
