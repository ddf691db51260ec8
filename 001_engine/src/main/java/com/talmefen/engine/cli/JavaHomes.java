package com.talmefen.engine.cli;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds installed JDKs and picks one that fits a project's Gradle version and
 * the language level its build script names.
 *
 * Nothing is downloaded, installed or started here.
 */
public final class JavaHomes
{
    /** A JDK: its home, its feature number, and the version its release file
     * reports. */
    public record Jdk(File home, int feature, String version) {}

    private JavaHomes() {}

    /** The JDK under a home, read from its release file, or null when there is
     * no {@code java} launcher, no readable release file, or no feature number. */
    public static Jdk read(File home)
    {
        File dir = canonical(home);
        if (!new File(dir, "bin/java").isFile() && !new File(dir, "bin/java.exe").isFile())
            return null;

        // JAVA_VERSION is quoted in the release file ("21.0.3"); the quotes are
        // stripped below.
        Properties release = new Properties();
        try (Reader r = Files.newBufferedReader(dir.toPath().resolve("release"), StandardCharsets.UTF_8))
        {
            release.load(r);
        } catch (IOException e)
        {
            return null;
        }
        String version = release.getProperty("JAVA_VERSION", "").replace("\"", "").trim();
        int feature = feature(version);
        // A missing JAVA_VERSION becomes "", which finds no number, so the home is dropped.
        return feature <= 0 ? null : new Jdk(dir, feature, version);
    }

    /** "1.8.0_412", "21.0.3" and "25" become 8, 21 and 25; -1 when there is
     * no number to find. */
    static int feature(String version)
    {
        Matcher m = Pattern.compile("^(?:1\\.)?(\\d+)").matcher(version);
        // "1." is dropped only as a prefix, so "1.8.0" becomes 8; a bare "1" gives 1, and read()
        // accepts that because it is above 0.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Every JDK found in {@code extra}, {@code java.home}, {@code JAVA_HOME}
     * and the usual install folders, one per home, in the order found.
     *
     * {@code cacheDir} is searched besides {@link Lsp#defaultCacheDir()} when it
     * differs from it. See {@link #snoutJdkFolders}. */
    public static List<Jdk> discover(Collection<File> extra, Path cacheDir)
    {
        List<File> candidates = new ArrayList<>(extra);
        candidates.add(new File(System.getProperty("java.home")));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) candidates.add(new File(javaHome));

        Path home = Path.of(System.getProperty("user.home"));
        // Each root holds JDKs directly, or a folder per JDK with the real home
        // under Contents/Home (the macOS bundle layout).
        List<Path> parents = new ArrayList<>(List.of(
            Path.of("/Library/Java/JavaVirtualMachines"),
            home.resolve("Library/Java/JavaVirtualMachines"),
            Path.of("/usr/lib/jvm"),
            Path.of("/usr/java"),
            Path.of("/opt/java"),
            home.resolve(".sdkman/candidates/java"),
            home.resolve(".jdks"),
            home.resolve(".gradle/jdks"),
            home.resolve(".asdf/installs/java")));
        // Where TalmeFen's own JDKs are kept.
        List<Path> snout = snoutJdkFolders(home, cacheDir);
        parents.addAll(snout);
        Path gradleJdks = home.resolve(".gradle/jdks");
        for (Path parent : parents)
            // TalmeFen's own folders and ~/.gradle/jdks are searched one level
            // deeper, for JDKs unpacked inside a folder of their own.
            addJdks(parent, candidates, (snout.contains(parent) || parent.equals(gradleJdks)) ? 2 : 1);

        Map<File, Jdk> found = new LinkedHashMap<>();
        for (File candidate : candidates)
        {
            Jdk jdk = read(candidate);
            // Homes are canonical, so the same JDK reached through a symlink or through JAVA_HOME
            // counts once; the first one found is kept, which gives extra the first place.
            if (jdk != null) found.putIfAbsent(jdk.home(), jdk);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * The folders where TalmeFen keeps its own JDKs: {@code TalmeFen/jdks}
     * under the platform's application data folder, and {@code build-jdk} and
     * {@code jdks} under the default cache and under {@code cacheDir} when it
     * differs from the default.
     */
    static List<Path> snoutJdkFolders(Path home, Path cacheDir)
    {
        List<Path> out = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac"))
            out.add(home.resolve("Library/Application Support/TalmeFen/jdks"));
        else if (os.contains("win"))
        {
            String appData = System.getenv("APPDATA");
            // An APPDATA that is set but empty resolves to a relative path here, because the empty
            // check done for XDG_DATA_HOME is not made.
            out.add((appData != null ? Path.of(appData) : home.resolve("AppData/Roaming")).resolve("TalmeFen/jdks"));
        } else
        {
            String data = System.getenv("XDG_DATA_HOME");
            out.add((data != null && !data.isEmpty() ? Path.of(data) : home.resolve(".local/share")).resolve("TalmeFen/jdks"));
        }
        Path defaultCache = Lsp.defaultCacheDir();
        // Comparing with equals keeps the default cache from being listed twice when cacheDir
        // names the same path.
        for (Path cache : cacheDir != null && !cacheDir.equals(defaultCache)
                ? List.of(defaultCache, cacheDir)
                : List.of(defaultCache))
        {
            out.add(cache.resolve("build-jdk"));
            out.add(cache.resolve("jdks"));
        }
        return out;
    }

    private static void addJdks(Path parent, List<File> candidates, int depth)
    {
        // Folders that are missing or that are not directories are skipped quietly, as are listing
        // errors below, so one bad root does not stop the search.
        if (depth <= 0 || !Files.isDirectory(parent)) return;
        try (Stream<Path> list = Files.list(parent))
        {
            // Sorting makes the order found the same on every run; the listing comes back in no
            // fixed order.
            for (Path p : list.sorted().toList())
            {
                if (!Files.isDirectory(p)) continue;
                candidates.add(p.toFile());
                candidates.add(p.resolve("Contents/Home").toFile());
                // Only a folder that is not already a JDK is worth looking in.
                if (read(p.toFile()) == null && read(p.resolve("Contents/Home").toFile()) == null)
                    addJdks(p, candidates, depth - 1);
            }
        } catch (IOException ignored) {}
    }

    // === Which Java versions a Gradle version supports ===

    /** The lowest Java a Gradle version runs on: 17 from Gradle 9, otherwise 8. */
    static int minJava(String gradleVersion)
    {
        int[] v = gradleVersion(gradleVersion);
        return v != null && v[0] >= 9 ? 17 : 8;
    }

    /** The newest Java a Gradle version supports; 21 when the version cannot
     * be read. */
    static int maxJava(String gradleVersion)
    {
        int[] v = gradleVersion(gradleVersion);
        if (v == null) return 21;
        // Gradle major, minor, and the newest Java supported from there on.
        int[][] table = {
            {5, 0, 11}, {6, 0, 13}, {6, 3, 14}, {6, 7, 15},
            {7, 0, 16}, {7, 3, 17}, {7, 5, 18}, {7, 6, 19},
            {8, 3, 20},
            {8, 5, 21},
            {8, 8, 22},
            {8, 10, 23},
            {8, 14, 24},
            {9, 1, 25},
        };
        int max = 8;
        for (int[] row : table)
            if (compare(v, row[0], row[1]) >= 0) max = row[2];
        return max;
    }

    /** The Java level to aim for: 17, or the script's level when higher, capped
     * at what the Gradle version supports; no higher than 11 before Gradle 6.7. */
    static int wantedJava(String gradleVersion, Integer scriptLevel)
    {
        int max = maxJava(gradleVersion);
        int[] v = gradleVersion(gradleVersion);
        // Before Gradle 6.7 the script level is ignored: the aim is 11, or max when lower (Gradle
        // 5.x gives 11 as well).
        if (v != null && compare(v, 6, 7) < 0) return Math.min(11, max);
        // A script level below 17 does not lower the aim; it stays 17, and the level only raises
        // it.
        int wanted = scriptLevel != null && scriptLevel > 17 ? scriptLevel : 17;
        return Math.min(wanted, max);
    }

    /** The JDK to build with, or null when nothing installed fits.
     *
     * {@code preferred} is kept when it is within the Gradle version's range,
     * at or above the script's level, and no newer than 11 before Gradle 6.7.
     *
     * Otherwise the installed JDK within the Gradle range and at or above the
     * script's level nearest to the wanted level, taking one above over one
     * equally far below, and the higher version among equals. */
    public static Jdk choose(String gradleVersion, Integer scriptLevel, Jdk preferred, List<Jdk> installed)
    {
        int max = maxJava(gradleVersion);
        int min = minJava(gradleVersion);
        int wanted = wantedJava(gradleVersion, scriptLevel);
        // The level the script is written at is a floor for the preferred JDK.
        int floor = Math.max(min, scriptLevel == null ? 0 : scriptLevel);
        int[] v = gradleVersion(gradleVersion);
        boolean old = v != null && compare(v, 6, 7) < 0;
        // A preferred JDK may sit anywhere from the floor up to max; it need not be the nearest to
        // wanted, so an installed 17 is kept even when 21 is wanted.
        if (preferred != null
            && preferred.feature() <= max && preferred.feature() >= floor
            && (!old || preferred.feature() <= 11))
            return preferred;

        List<Jdk> fits = new ArrayList<>();
        for (Jdk jdk : installed)
            if (jdk.feature() <= max && jdk.feature() >= floor)
                fits.add(jdk);
        // Distance from "wanted", with a JDK below counting half a step more
        // than one equally far above.
        fits.sort(Comparator
            .comparingInt((Jdk j) -> j.feature() >= wanted
                ? 2 * (j.feature() - wanted) : 2 * (wanted - j.feature()) + 1)
            .thenComparing(Jdk::version, (a, b) -> compareVersions(b, a)));
        return fits.isEmpty() ? null : fits.get(0);
    }

    /** Compares two version strings number by number, so "21.0.10" is above "21.0.9". */
    static int compareVersions(String a, String b)
    {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.min(x.length, y.length); i++)
        {
            // Digit runs compare as numbers: the longer one is the larger.
            int c = x[i].length() != y[i].length() ? Integer.compare(x[i].length(), y[i].length())
                : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    /** The Java feature number to provision when nothing was chosen and the
     * Gradle version can be read: the wanted level rounded to an LTS release.
     * Null otherwise. */
    public static Integer needs(String gradleVersion, Integer scriptLevel, Jdk chosen)
    {
        // Without a readable Gradle version, lts would fall back on the default range of 8 to 21
        // instead of real limits, so nothing is asked for.
        if (chosen != null || gradleVersion(gradleVersion) == null) return null;
        return lts(gradleVersion, wantedJava(gradleVersion, scriptLevel));
    }

    /**
     * Round the wanted level *down* to an LTS release within the Gradle
     * version's range; the lowest LTS in range when none is at or below it, and
     * {@code wanted} itself when no LTS is in range.
     */
    static int lts(String gradleVersion, int wanted)
    {
        int min = minJava(gradleVersion);
        int max = maxJava(gradleVersion);
        int best = -1;
        for (int lts : LTS)
            if (lts >= min && lts <= max && (lts <= wanted || best < 0))
                best = lts;
        // best stays -1 only when no LTS falls in the range, and then wanted goes back unchanged.
        return best > 0 ? best : wanted;
    }

    private static final int[] LTS = {8, 11, 17, 21, 25};

    // === Reading the build scripts ===

    /**
     * The highest Java level named in the build files, or null when none is.
     * Comments are stripped before searching.
     */
    public static Integer scriptLevel(File buildRoot)
    {
        Integer level = null;
        for (String name : Discovery.BUILD_FILES)
        {
            Path file = buildRoot.toPath().resolve(name);
            if (!Files.isRegularFile(file)) continue;
            String text;
            try
            {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException e)
            {
                continue;
            }
            // Comments are stripped crudely; a "//" inside a string, such as a URL, also cuts the
            // rest of that line.
            text = text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)//.*$", "");
            for (Pattern pattern : LEVEL_PATTERNS)
            {
                Matcher m = pattern.matcher(text);
                while (m.find())
                {
                    // \d+ matches digits without a length limit, so a very long run of digits
                    // makes parseInt throw.
                    int n = Integer.parseInt(m.group(1));
                    // Only numbers from 5 to 99 count as Java levels.
                    if (n >= 5 && n < 100 && (level == null || n > level)) level = n;
                }
            }
        }
        return level;
    }

    // The ways a build script names a Java level.
    private static final Pattern[] LEVEL_PATTERNS = {
        Pattern.compile("JavaLanguageVersion\\s*\\.\\s*of\\s*\\(\\s*['\"]?(\\d+)"),   // toolchain language version
        Pattern.compile("jvmToolchain\\s*\\(?\\s*(\\d+)"),                            // Kotlin jvmToolchain
        Pattern.compile("(?:source|target)Compatibility\\s*=\\s*"
            + "(?:JavaVersion\\.VERSION_|['\"])?(?:1[._])?(\\d+)"),                   // source/targetCompatibility
        Pattern.compile("options\\s*\\.\\s*release\\s*(?:=|\\.set\\s*\\()\\s*(\\d+)"), // options.release
    };

    /** The Gradle version in the wrapper's distributionUrl, or null. */
    public static String wrapperVersion(File buildRoot)
    {
        Path props = buildRoot.toPath().resolve("gradle/wrapper/gradle-wrapper.properties");
        if (!Files.isRegularFile(props)) return null;
        Properties p = new Properties();
        // ISO-8859-1 is the encoding that Properties files use by default.
        try (Reader r = Files.newBufferedReader(props, StandardCharsets.ISO_8859_1))
        {
            p.load(r);
        } catch (IOException e)
        {
            return null;
        }
        // The lazy group stops at the first "-bin.zip" or "-all.zip", so "gradle-8.13-bin.zip"
        // gives "8.13" and "gradle-9.0-milestone-1-all.zip" gives "9.0-milestone-1".
        Matcher m = Pattern.compile("gradle-([0-9][^/]*?)-(?:bin|all)\\.zip")
            .matcher(p.getProperty("distributionUrl", ""));
        return m.find() ? m.group(1) : null;
    }

    static int[] gradleVersion(String version)
    {
        if (version == null) return null;
        // "8.13", "9.0-milestone-1", "10.1.1" — the head is what the tables read.
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(version.trim().toLowerCase(Locale.ROOT));
        // Only major and minor are returned; a patch or suffix never changes what the tables
        // return.
        return m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    private static int compare(int[] v, int major, int minor)
    {
        return v[0] != major ? Integer.compare(v[0], major) : Integer.compare(v[1], minor);
    }

    private static File canonical(File f)
    {
        // Canonical form, with symlinks resolved, is what makes one home map to one key in
        // discover; the absolute path is only a fallback.
        try { return f.getCanonicalFile(); } catch (IOException e) { return f.getAbsoluteFile(); }
    }
}
