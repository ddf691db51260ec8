package com.talmefen.engine.spring;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Profiles: the expressions that {@code @Profile} and profile-specific documents
 * are written in, the profiles a module's configuration activates, and the
 * property values in effect under a set of active profiles.
 */
final class Profiles {

    /** application.properties, application-dev.yml and the like; group 2 is the profile. */
    private static final Pattern FILE = Pattern.compile("(application|bootstrap)(?:-(.+))?\\.(properties|yml|yaml)");
    private static final String GROUP = "spring.profiles.group.";
    private static final Set<String> PROFILE_KEYS = Set.of("spring.profiles.active", "spring.profiles.include",
            "spring.profiles.default", "spring.config.activate.onprofile", "spring.profiles");

    private Profiles() {
    }

    /** Whether the key's value names profiles. */
    static boolean namesProfiles(String key) {
        // A list entry such as spring.profiles.active[0] names one as well.
        String r = Names.relaxed(key).replaceAll("\\[[^\\]]*\\]$", "");
        return PROFILE_KEYS.contains(r) || r.startsWith(GROUP);
    }

    /**
     * A profile expression against the active profiles: names, "!", "&", "|" and parentheses.
     * Text that does not parse is read as far as it goes; a missing operand is false.
     */
    static boolean evaluate(String expr, Set<String> active) {
        // Tokens left after the first complete expression are ignored: "a ) b" is read as "a".
        return new Expression(tokens(expr), active).or();
    }

    /** {@code @Profile} semantics: no expressions, or any one that holds. */
    static boolean matches(Collection<String> profiles, Set<String> active) {
        if (profiles.isEmpty())
            return true;
        for (String p : profiles) {
            if (evaluate(p, active))
                return true;
        }
        return false;
    }

    /** The profile names an expression mentions. */
    static List<String> names(String expr) {
        List<String> out = new ArrayList<>();
        for (String t : tokens(expr)) {
            if (!operator(t) && !out.contains(t))
                out.add(t);
        }
        return out;
    }

    /** The profile a file is specific to, from its name, or null. */
    static String fileProfile(String path) {
        Matcher m = FILE.matcher(new File(path).getName());
        return m.matches() ? m.group(2) : null;
    }

    private static List<String> tokens(String expr) {
        List<String> out = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        // The final name needs an operator after it to be flushed.
        for (char c : (expr + "|").toCharArray()) {
            if ("()&|!".indexOf(c) < 0) {
                name.append(c);
                continue;
            }
            // Names are stripped and blank ones dropped: "dev & prod" gives "dev", "&", "prod".
            if (!name.toString().isBlank())
                out.add(name.toString().strip());
            name.setLength(0);
            out.add(String.valueOf(c));
        }
        // The '|' appended to flush the last name is not part of the expression.
        out.remove(out.size() - 1);
        return out;
    }

    private static boolean operator(String token) {
        return token.length() == 1 && "()&|!".contains(token);
    }

    /** Recursive descent over the tokens: or := and ('|' and)*, and := not ('&' not)*. */
    private static final class Expression {
        private final List<String> tokens;
        private final Set<String> active;
        private int at;

        Expression(List<String> tokens, Set<String> active) {
            this.tokens = tokens;
            this.active = active;
        }

        boolean or() {
            boolean v = and();
            // "|=" and "&=" always evaluate the right operand, which the parser needs to consume
            // its tokens. "||" or "&&" would leave them unread.
            while (next("|"))
                v |= and();
            return v;
        }

        private boolean and() {
            boolean v = not();
            while (next("&"))
                v &= not();
            return v;
        }

        private boolean not() {
            if (next("!"))
                return !not();
            if (next("(")) {
                boolean v = or();
                // A missing ')' is tolerated.
                next(")");
                return v;
            }
            // An operator in operand position gives false and is left for the caller.
            if (at < tokens.size() && !operator(tokens.get(at)))
                return active.contains(tokens.get(at++));
            return false;
        }

        private boolean next(String token) {
            if (at < tokens.size() && tokens.get(at).equals(token)) {
                at++;
                return true;
            }
            return false;
        }
    }

    // ---- configuration files --------------------------------------------------

    /** One document of a configuration file. */
    private static final class Doc {
        /** The file's own profile, from its name; null for the base files. */
        String profile;
        /** The profile expression the document is activated on, or null. */
        String onProfile;
        /** Relaxed key -> value, in file order. */
        final Map<String, String> values = new LinkedHashMap<>();
    }

    /** What a module's configuration files say about profiles. */
    static final class Config {
        /** Profile name -> where it was seen. */
        final Map<String, Set<String>> known = new TreeMap<>();
        private final List<Doc> docs = new ArrayList<>();

        void know(String name, String source) {
            // Sources keep first-seen order without duplicates.
            known.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(source);
        }

        /** The comma-separated values of a key, or its list entries, in the base documents. */
        List<String> list(String key) {
            String r = Names.relaxed(key);
            List<String> out = new ArrayList<>();
            for (Doc d : docs) {
                // Only documents with no profile file and no activation condition count.
                if (d.profile != null || d.onProfile != null)
                    continue;
                d.values.forEach((k, v) -> {
                    // "key[0]" matches, but "key[0].name" does not. Values keep first order
                    // without repeats.
                    if (k.equals(r) || k.startsWith(r + "[") && k.endsWith("]"))
                        for (String s : v.split(","))
                            if (!s.isBlank() && !out.contains(s.strip()))
                                out.add(s.strip());
                });
            }
            return out;
        }
    }

    /** Reads the application files in the given directories: base files first, then profile files. */
    static Config read(List<File> resourceDirs) {
        Config c = new Config();
        for (File dir : resourceDirs) {
            File[] files = dir.listFiles((d, name) -> name.startsWith("application") && FILE.matcher(name).matches());
            // listFiles gives null for a missing directory or a read error.
            if (files == null)
                continue;
            // Base before profile files; in one place YAML before properties, which win.
            Arrays.sort(files, Comparator.comparing((File f) -> fileProfile(f.getName()) != null)
                    .thenComparing(f -> f.getName().endsWith(".properties"))
                    .thenComparing(File::getName));
            for (File f : files)
                readFile(c, f);
        }
        // Base documents come first whatever their directory.
        c.docs.sort(Comparator.comparing((Doc d) -> d.profile != null));
        return c;
    }

    private static void readFile(Config c, File f) {
        String text;
        try {
            text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        String name = f.getName();
        String profile = fileProfile(name);
        if (profile != null)
            c.know(profile, name);
        // Documents are added in the order they appear in the file.
        Map<Integer, Doc> docs = new TreeMap<>();
        for (PropsDoc.Entry e : PropsDoc.parse(text, PropsDoc.isYaml(name)).entries) {
            if (e.value == null)
                continue;
            Doc d = docs.computeIfAbsent(e.document, k -> new Doc());
            // Every document of a file gets the file's profile.
            d.profile = profile;
            String k = Names.relaxed(e.key);
            d.values.put(k, e.value);
            String plain = k.replaceAll("\\[[^\\]]*\\]$", "");
            if (plain.equals("spring.config.activate.onprofile") || plain.equals("spring.profiles"))
                d.onProfile = d.onProfile == null ? e.value : d.onProfile + "," + e.value;
            if (namesProfiles(k)) {
                for (String v : e.value.split(","))
                    for (String n : names(v))
                        c.know(n, e.key + " in " + name);
                // The group's own name is the last segment of its key.
                String group = e.key.replaceAll("\\[[^\\]]*\\]$", "");
                // "spring.profiles.group.prod[0]" makes "prod" known as well as its member.
                if (plain.startsWith(GROUP))
                    c.know(group.substring(group.lastIndexOf('.') + 1), e.key + " in " + name);
            }
        }
        c.docs.addAll(docs.values());
    }

    /**
     * The active profiles: those chosen, or without a choice those the configuration
     * activates; then the included ones, each followed by the members of its group. With
     * none, the default profiles.
     */
    static Set<String> active(Config c, List<String> chosen) {
        Set<String> out = new LinkedHashSet<>();
        // Null reads the configuration; an empty choice activates nothing before the includes.
        for (String p : chosen == null ? c.list("spring.profiles.active") : chosen)
            activate(c, p, out);
        for (String p : c.list("spring.profiles.include"))
            activate(c, p, out);
        // Defaults apply only when nothing was chosen, configured or included.
        if (out.isEmpty()) {
            List<String> defaults = c.list("spring.profiles.default");
            for (String p : defaults.isEmpty() ? List.of("default") : defaults)
                activate(c, p, out);
        }
        return out;
    }

    private static void activate(Config c, String profile, Set<String> out) {
        // The set also ends groups that name each other.
        if (out.add(profile))
            for (String member : c.list(GROUP + profile))
                activate(c, member, out);
    }

    /**
     * The values in effect under {@code active}, by relaxed key: the base documents, then
     * for each active profile in order its files, later values over earlier ones. A document
     * bound to a profile expression counts only when the expression holds.
     */
    static Map<String, String> values(Config c, Set<String> active) {
        Map<String, String> out = new HashMap<>();
        for (Doc d : c.docs) {
            if (d.profile == null && applies(d, active))
                out.putAll(d.values);
        }
        // Later active profiles override earlier ones.
        for (String p : active) {
            for (Doc d : c.docs) {
                if (p.equals(d.profile) && applies(d, active))
                    out.putAll(d.values);
            }
        }
        return out;
    }

    private static boolean applies(Doc d, Set<String> active) {
        // "dev,prod" activates the document for either.
        return d.onProfile == null || evaluate(PropsDoc.unquote(d.onProfile.strip()).replace(",", "|"), active);
    }
}
