package com.talmefen.engine.cli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The build tool versions this TalmeFen release supports, spelled once. The
 * engine warns when a build uses a version outside them.
 */
final class Support {

    static final String GRADLE_RANGE = "Gradle 7.0 to 9.x";
    static final String MAVEN_RANGE = "Maven 3.6 to 3.9";

    /**
     * Reads only a leading major and optional minor: "7.6.3" gives 7 and 6, "9" gives 9 and 0,
     * "v7" matches nothing.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)(?:\\.(\\d+))?");

    private Support() {}

    /** Why {@code version} falls outside {@link #GRADLE_RANGE}, or null when it
     *  doesn't. Null too when the version cannot be read: no warning beats a
     *  wrong one. */
    static String gradle(String version) {
        int[] v = parse(version);
        if (v == null) {
            return null;
        }
        // Only the major is checked, so every 9.x passes and any 10 or later warns.
        if (v[0] < 7) {
            return "Gradle " + version + " is older than TalmeFen supports (" + GRADLE_RANGE
                    + "): it may sync, but parts of the build can be missing or wrong."
                    + " Update the build's wrapper to Gradle 7 or newer.";
        }
        if (v[0] > 9) {
            return "Gradle " + version + " is newer than TalmeFen supports (" + GRADLE_RANGE
                    + ") and was not tested with it.";
        }
        return null;
    }

    /** Why {@code version} falls outside {@link #MAVEN_RANGE}, or null when it
     *  doesn't or cannot be read. */
    static String maven(String version) {
        int[] v = parse(version);
        if (v == null) {
            return null;
        }
        // 3.6 through any 3.x pass; minor is 0 when absent, so "3" counts as older.
        if (v[0] < 3 || v[0] == 3 && v[1] < 6) {
            return "Maven " + version + " is older than TalmeFen supports (" + MAVEN_RANGE
                    + "): goals run with it, but the build is read as Maven 3.9 reads it."
                    + " Update the build's wrapper to Maven 3.6 or newer.";
        }
        if (v[0] > 3) {
            return "Maven " + version + " is not supported yet (" + MAVEN_RANGE
                    + "): TalmeFen reads the build as Maven 3.9 does, which a Maven 4 build may not allow.";
        }
        return null;
    }

    /** Major and minor of a "7.6.3" / "3.9.9" style version, or null. */
    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        Matcher m = VERSION.matcher(version.trim());
        // A major too large for an int makes parseInt throw rather than return null.
        return m.find() ? new int[] {Integer.parseInt(m.group(1)),
                m.group(2) == null ? 0 : Integer.parseInt(m.group(2))} : null;
    }
}
