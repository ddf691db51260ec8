/*
 * Walks MavenHome through an empty root: with neither the wrapper properties nor the script, it
 * has no version and no wrapper. Once the properties exist the version is read from the
 * distributionUrl, and with the mvnw script also present command picks the wrapper.
 */
package com.talmefen.engine.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenHomeTest {

    @TempDir
    Path root;

    @Test
    void theWrapperPinsTheVersionAndRunsTheBuild() throws IOException {
        assertNull(MavenHome.wrapperVersion(root.toFile()));
        assertNull(MavenHome.wrapper(root.toFile()));
        SnoutEngineTest.write(root.resolve(".mvn/wrapper/maven-wrapper.properties"), "distributionUrl="
                + "https\\://repo.example/org/apache/maven/apache-maven/3.9.6/apache-maven-3.9.6-bin.zip\n");
        assertEquals("3.9.6", MavenHome.wrapperVersion(root.toFile()));
        // The properties alone are no wrapper.
        assertNull(MavenHome.wrapper(root.toFile()));
        Files.writeString(root.resolve("mvnw"), "#!/bin/sh\n");
        // A null progress stream is enough here because the wrapper branch returns before anything
        // else is tried; the script was written without its mode bit, and the next assertion
        // checks that command set it.
        assertEquals(List.of(root.resolve("mvnw").toString()), MavenHome.command(root.toFile(), null));
        assertEquals(true, root.resolve("mvnw").toFile().canExecute());
    }
}
