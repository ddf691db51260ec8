/*
 * Checks that JavaHomes.choose returns null when the only JDK offered is version 17 and the level
 * given is 21, and that needs then reports 21.
 */
package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavaHomesTest {

    @Test
    void aJdkBelowTheScriptLevelIsNotChosenAndTheLevelIsAskedFor() {
        JavaHomes.Jdk jdk17 = new JavaHomes.Jdk(new File("/jdk17"), 17, "17.0.9");
        assertNull(JavaHomes.choose("8.10", 21, jdk17, List.of(jdk17)));
        assertEquals(21, JavaHomes.needs("8.10", 21, null));
    }
}
