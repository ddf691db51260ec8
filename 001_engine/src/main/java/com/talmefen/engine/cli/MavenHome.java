package com.talmefen.engine.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Which Maven runs a build: the build's own wrapper, else an installed Maven. */
final class MavenHome {

    /**
     * Volatile, so a directory set on one thread is seen by command on another.
     */
    private static volatile Path cacheDir;

    private MavenHome() {
    }

    /** The cache root; a Maven distribution kept under {@code <cache>/maven} is one of the installed ones. */
    static void cacheDir(Path dir) {
        cacheDir = dir;
    }

    /** The Maven version in the wrapper's distributionUrl, or null; never throws. */
    static String wrapperVersion(File root) {
        Path props = root.toPath().resolve(".mvn/wrapper/maven-wrapper.properties");
        if (!Files.isRegularFile(props)) return null;
        Properties p = new Properties();
        // ISO-8859-1 is the encoding that Properties files use by default.
        try (Reader r = Files.newBufferedReader(props, StandardCharsets.ISO_8859_1)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable file, or a malformed escape in it, reads as no version.
            return null;
        }
        // "apache-maven-3.9.6-bin.zip" gives "3.9.6".
        Matcher m = Pattern.compile("apache-maven-([0-9][^/]*?)-bin\\.zip")
                .matcher(p.getProperty("distributionUrl", ""));
        // A missing distributionUrl matches nothing and gives null. The version must start with a
        // digit.
        return m.find() ? m.group(1) : null;
    }

    /** The wrapper script of the build, when it and its properties both exist; else null. */
    static File wrapper(File root) {
        File script = new File(root, windows() ? "mvnw.cmd" : "mvnw");
        boolean props = Files.isRegularFile(root.toPath().resolve(".mvn/wrapper/maven-wrapper.properties"));
        return script.isFile() && props ? script : null;
    }

    /**
     * The executable that runs Maven for the build, as an absolute path: the wrapper, else
     * MAVEN_HOME's, one kept in the cache, or the first on the PATH.
     */
    static List<String> command(File root, PrintStream progress) throws IOException {
        File wrapper = wrapper(root);
        if (wrapper != null) {
            // Checked out without its mode bit, the wrapper would not start.
            if (!wrapper.canExecute()) wrapper.setExecutable(true);
            return List.of(wrapper.getAbsolutePath());
        }
        String name = windows() ? "mvn.cmd" : "mvn";
        String home = System.getenv("MAVEN_HOME");
        // An empty MAVEN_HOME counts as unset.
        if (home != null && !home.isEmpty() && new File(home, "bin/" + name).canExecute()) {
            return List.of(new File(home, "bin/" + name).getAbsolutePath());
        }
        Path cache = cacheDir != null ? cacheDir : Lsp.defaultCacheDir();
        // listFiles gives null when <cache>/maven is absent or unreadable. It gives names in no
        // set order, so with several kept distributions any one of them may win.
        File[] kept = cache.resolve("maven").toFile().listFiles((d, n) -> n.startsWith("apache-maven-"));
        if (kept != null) {
            for (File dir : kept) {
                if (new File(dir, "bin/" + name).canExecute()) return List.of(new File(dir, "bin/" + name).getAbsolutePath());
            }
        }
        // Entries are tried in PATH order and the first executable wins. Empty entries are
        // skipped.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File mvn = new File(dir, name);
            if (!dir.isEmpty() && mvn.canExecute()) return List.of(mvn.getAbsolutePath());
        }
        throw new IOException("no Maven found: add the Maven wrapper (mvnw) to the build, install Maven,"
                + " or set MAVEN_HOME");
    }

    /**
     * An os.name such as "Windows 11" contains "win".
     */
    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
