package com.talmefen.engine.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the Gradle and Maven builds for a folder: the build the folder sits in,
 * or, when there is none, every build found beneath it.
 */
public final class Discovery {
    /** A Gradle build root is identified by its settings file. */
    static final List<String> SETTINGS = List.of("settings.gradle", "settings.gradle.kts");
    /** Projects without a settings file are identified by their build script. */
    static final List<String> BUILD_FILES = List.of("build.gradle", "build.gradle.kts");
    static final String POM = "pom.xml";

    private Discovery() {}

    private static final Pattern MODULE = Pattern.compile(
            "<module>\\s*([^<]+?)\\s*</module>");

    /** Directories never searched for builds. */
    private static final Set<String> SKIPPED = Set.of(
            "build", "node_modules", "out", "target", "buildSrc");

    /** How deep a discovery search descends. */
    static final int MAX_DEPTH = 8;

    /**
     * The builds for this folder, in path order. An enclosing Gradle build, or
     * else an enclosing Maven reactor, is the one build; only with neither is the
     * folder searched downward, and the search does not descend into a build it
     * found.
     */
    public static List<File> builds(File folder) throws IOException {
        // Canonical form resolves symlinks and "..", so the upward walks compare real paths with
        // home.
        Path dir = folder.getCanonicalFile().toPath();
        Path enclosing = enclosingBuild(dir);
        if (enclosing != null) return List.of(enclosing.toFile());
        Path reactor = enclosingReactor(dir);
        if (reactor != null) return List.of(reactor.toFile());
        List<File> out = new ArrayList<>();
        scan(dir, 0, out);
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    /** Whether the folder is a Maven build: a pom with no Gradle settings or build file beside it. */
    public static boolean isMaven(File root) {
        Path dir = root.toPath();
        return Files.isRegularFile(dir.resolve(POM))
                && !hasAny(dir, SETTINGS) && !hasAny(dir, BUILD_FILES);
    }

    /**
     * The nearest folder upward with a settings file, or else the nearest with a
     * build file. The walk stops at the user's home and at folders that are not searched.
     */
    static Path enclosingBuild(Path dir) {
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        Path nearestBuildFile = null;
        // Stops below the filesystem root, as the root has no parent.
        for (Path p = dir; p != null && p.getParent() != null && !p.equals(home); p = p.getParent()) {
            // A settings file wins at once, even above a nearer folder that has only a build file.
            if (hasAny(p, SETTINGS)) return p;
            if (nearestBuildFile == null && hasAny(p, BUILD_FILES)) nearestBuildFile = p;
            // The check runs after testing the folder, so a hidden or skipped folder can still be
            // found as a build but is never walked past.
            if (!searched(p)) break;
        }
        return nearestBuildFile;
    }

    /**
     * The Maven reactor that owns this folder: the nearest folder upward with a
     * pom, then raised through each parent whose pom lists it as a module. The
     * walk stops at the user's home, and gives up at a folder that is not searched.
     */
    static Path enclosingReactor(Path dir) {
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        Path found = null;
        for (Path p = dir; p != null && p.getParent() != null && !p.equals(home); p = p.getParent()) {
            if (Files.isRegularFile(p.resolve(POM))) { found = p; break; }
            if (!searched(p)) return null;
        }
        if (found == null) return null;
        Path up = found.getParent();
        // Each step up needs the parent pom to list the current folder, so an unrelated pom above
        // does not capture it.
        while (up != null && up.getParent() != null && !up.equals(home) && listsModule(up, found)) {
            found = up;
            up = up.getParent();
        }
        return found;
    }

    /** Whether the parent pom names the child as a module. Comments do not count. */
    static boolean listsModule(Path parent, Path child) {
        Path pom = parent.resolve(POM);
        if (!Files.isRegularFile(pom)) return false;
        try {
            // Comments are removed first so a commented-out module entry is not matched.
            Matcher m = MODULE.matcher(Files.readString(pom).replaceAll("(?s)<!--.*?-->", ""));
            while (m.find()) {
                Path module = parent.resolve(m.group(1).trim()).normalize();
                // A module entry may name the folder or its pom file directly.
                if (module.equals(child) || module.equals(child.resolve(POM))) return true;
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void scan(Path dir, int depth, List<File> out) throws IOException {
        // A folder holding any build file is recorded and not descended into, so nested modules
        // are not reported separately.
        if (hasAny(dir, SETTINGS) || hasAny(dir, BUILD_FILES) || Files.isRegularFile(dir.resolve(POM))) {
            out.add(dir.toFile());
            return;
        }
        if (depth >= MAX_DEPTH) return;
        List<Path> children;
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting makes the order of the recursive search repeatable.
            children = list.filter(Discovery::searched).sorted().toList();
        } catch (IOException e) {
            return; // unreadable folder: skip it and keep what else was found
        }
        for (Path child : children) scan(child, depth + 1, out);
    }

    private static boolean searched(Path p) {
        String name = p.getFileName().toString();
        return Files.isDirectory(p) && !Files.isSymbolicLink(p)
                && !name.startsWith(".") && !SKIPPED.contains(name);
    }

    static boolean hasAny(Path dir, List<String> names) {
        for (String name : names) if (Files.isRegularFile(dir.resolve(name))) return true;
        return false;
    }
}
