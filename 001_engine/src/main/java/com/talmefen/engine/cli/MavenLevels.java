package com.talmefen.engine.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works out which Java a Maven project needs by reading the level declared in its pom files, picks
 * a JDK for it, and condenses a failed build's output into one line.
 */
final class MavenLevels {
  private MavenLevels() {}

  /** A release/source level named directly in the poms. */
  private static final Pattern LEVEL = Pattern.compile(
    "<(?:maven\\.compiler\\.release|maven\\.compiler\\.source|release|source|java\\.version)>\\s*(?:1\\.)?(\\d+)\\s*</");

  /** A {@code <module>} entry, to descend a reactor build. */
  private static final Pattern MODULE = Pattern.compile("<module>\\s*([^<]+?)\\s*</module>");

  /** The long-term-support levels. */
  private static final int[] LTS = {8, 11, 17, 21, 25};

  /**
   * The level this project would like - the highest {@code maven.compiler.*} / {@code java.version}
   * found in the root pom and anything it declares as a module, walked breadth-first. Defaults to 8
   * when no level is found.
   */
  static int level(File root) {
    int best = 0;
    Deque<Path> queue = new ArrayDeque<>();
    queue.add(root.toPath().resolve("pom.xml"));
    Set<Path> seen = new LinkedHashSet<>();

    // The 500-pom cap bounds the walk even when module paths keep producing new, distinct files.
    while (!queue.isEmpty() && seen.size() < 500) {
      Path pom = queue.removeFirst().normalize();
      // Normalizing before the seen-check makes "a/../b/pom.xml" and "b/pom.xml" count as one pom,
      // so a module listed twice or a cycle back to the parent is read only once.
      if (!seen.add(pom) || !Files.isRegularFile(pom)) continue;
      try {
        // Commented-out levels and modules are stripped first so they neither raise the level nor
        // add modules.
        String text = Files.readString(pom).replaceAll("(?s)<!--.*?-->", "");
        Matcher m = LEVEL.matcher(text);
        while (m.find()) {
          int v = Integer.parseInt(m.group(1));
          // The (?:1\.)? prefix already turns "1.8" into 8; values outside 5..99 are dropped so
          // that a stray number cannot set the level.
          if (v >= 5 && v < 100) best = Math.max(best, v);
        }
        Matcher mod = MODULE.matcher(text);
        while (mod.find()) {
          // Module paths are relative to the directory of the pom that lists them; a module naming
          // a directory means that directory's pom.xml.
          Path p = pom.resolveSibling(mod.group(1).trim());
          queue.add(Files.isDirectory(p) ? p.resolve("pom.xml") : p);
        }
      } catch (IOException | RuntimeException ignored) {
        /* a pom we cannot read just contributes nothing */
      }
    }
    return best == 0 ? 8 : best;
  }

  /**
   * Choose the JDK that should run the build: the preferred one if it matches the level exactly,
   * then any installed exact match, then the preferred one if it is at least new enough, then the
   * oldest installed JDK that is new enough. Returns null when none can compile the project.
   */
  static JavaHomes.Jdk choose(int level, JavaHomes.Jdk preferred, List<JavaHomes.Jdk> installed) {
    // An exact match is preferred over a newer JDK, so a preferred 21 beats an installed 17 only
    // when the level is not 17.
    if (preferred != null && preferred.feature() == level) return preferred;
    for (JavaHomes.Jdk jdk : installed)
      if (jdk.feature() == level) return jdk;
    if (preferred != null && preferred.feature() >= level) return preferred;
    JavaHomes.Jdk best = null;
    for (JavaHomes.Jdk jdk : installed)
      if (jdk.feature() >= level && (best == null || jdk.feature() < best.feature())) best = jdk;
    return best;
  }

  /** The smallest LTS that is at least this level, or the level itself if none is. */
  static int lts(int level) {
    // For example, level 12 gives 17 and level 26 gives 26.
    for (int l : LTS) if (l >= level) return l;
    return level;
  }

  /**
   * Turn the raw output of a failed Maven build into one line worth showing: the artifact that
   * could not be resolved if there is one, otherwise the first line without an
   * {@code IOException: } prefix, cut to 200 characters.
   */
  static String reason(String error) {
    if (error == null) return "The Maven build did not sync";
    String first = error.split("\n")[0].trim();
    Matcher m = Pattern.compile("Could not (?:find|transfer) artifact ([^\\s]+)").matcher(error);
    if (m.find()) return "could not resolve " + m.group(1);
    if (first.startsWith("IOException: ")) first = first.substring("IOException: ".length());
    // Cutting at 197 and appending "..." keeps the result at exactly 200 characters.
    return first.length() > 200 ? first.substring(0, 197) + "..." : first;
  }
}
