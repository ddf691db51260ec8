package com.talmefen.engine.gradle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Assembles a Gradle 8.10 distribution zip ({@code gradle-8.10/bin/gradle}, {@code lib/},
 * {@code lib/plugins/}, {@code lib/agents/}) from {@code dev.gradleplugins:gradle-api:8.10}, the
 * real jars Gradle loads by name (Groovy, Kotlin, Ant, JUnit Platform) and the stand-ins for the
 * entry modules that jar lacks (compiled into this module's classes).
 *
 * <p>Arguments: the zip to write, this module's class directory, the classpath holding the inputs.
 * The zip is left alone when it is newer than every input.
 */
public final class Assemble {
    static final String VERSION = "8.10";
    static final String HOME = "gradle-" + VERSION + "/";
    static final String RUNTIME_JAR = "gradle-runtime-" + VERSION + ".jar";
    static final String SHADED = "org/gradle/internal/impldep/";
    static final String SHADED_DOTS = "org.gradle.internal.impldep.";
    static final String SERVICES = "META-INF/services/";

    /** What the shaded jar holds that a real installation must not: the shading marker, signatures,
     *  the index, and JDK service registrations that would install its copies JVM-wide. */
    static final Set<String> DROPPED = Set.of("META-INF/.gradle-runtime-shaded", "META-INF/INDEX.LIST",
        SERVICES + "java.nio.file.spi.FileSystemProvider", SERVICES + "java.security.Provider",
        SERVICES + "javax.script.ScriptEngineFactory");

    /**
     * The entry modules the shaded jar lacks, with stand-ins compiled into this module's classes:
     * where each goes, the module whose classpath it shares (besides that module itself), its
     * manifest (null: the runtime jar's class path), and the classes (with their nested classes)
     * and resources it holds.
     */
    record StandIn(String module, String dir, String needs, String manifest, List<String> entries) {}

    /**
     * The manifest line that puts the runtime jar behind a module jar found in {@code dir}: Gradle
     * hands a module's own jar (its "implementation classpath") to worker processes, which then
     * find the module's classes through it.
     */
    static String classPath(String dir) {
        return "Class-Path: " + (dir.equals("lib/") ? "" : "../") + RUNTIME_JAR + "\n";
    }

    static final List<StandIn> STAND_INS = List.of(
        new StandIn("gradle-gradle-cli", "lib/", "gradle-launcher", null,
            List.of("org/gradle/launcher/Main")),
        new StandIn("gradle-daemon-main", "lib/", null, null,
            List.of("org/gradle/launcher/daemon/bootstrap/GradleDaemon")),
        new StandIn("gradle-daemon-server", "lib/", "gradle-launcher", null,
            List.of("org/gradle/launcher/daemon/bootstrap/DaemonMain")),
        new StandIn("gradle-tooling-api-provider", "lib/", "gradle-launcher", null,
            List.of("org/gradle/tooling/internal/provider/DefaultConnection",
                SERVICES + "org.gradle.tooling.internal.protocol.ConnectionVersion4")),
        new StandIn("gradle-installation-beacon", "lib/", null, null,
            List.of("org/gradle/internal/installation/beacon/InstallationBeacon")),
        new StandIn("gradle-java-compiler-plugin", "lib/plugins/", null, null,
            List.of("org/gradle/internal/compiler/java/IncrementalCompileTask")),
        new StandIn("gradle-instrumentation-agent", "lib/agents/", null,
            "Premain-Class: org.gradle.instrumentation.agent.Agent\nAgent-Class: org.gradle.instrumentation.agent.Agent\n",
            List.of("org/gradle/instrumentation/agent/Agent")));

    /** The command line's entry jar ({@code bin/gradle} puts it alone on the classpath). */
    static final String CLI_MAIN = "gradle-gradle-cli-main";

    /** Starts Gradle from the installation it lies in. */
    static final String SCRIPT = """
        #!/bin/sh
        # Runs Gradle from this installation: a stand-in Gradle 8.10 assembled from
        # dev.gradleplugins:gradle-api:8.10 by snout-engine's build (stubs/gradle).
        APP_HOME=$(cd "$(dirname "$0")/.." && pwd -P)
        if [ -n "$JAVA_HOME" ]; then JAVACMD="$JAVA_HOME/bin/java"; else JAVACMD=java; fi
        exec "$JAVACMD" $JAVA_OPTS $GRADLE_OPTS -Dorg.gradle.appname=gradle \\
            -classpath "$APP_HOME/lib/gradle-gradle-cli-main-%s.jar" org.gradle.launcher.GradleMain "$@"
        """.formatted(VERSION);

    public static void main(String[] args) throws IOException {
        Path zip = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        List<Path> jars = new ArrayList<>();
        for (String s : args[2].split(File.pathSeparator)) {
            if (s.endsWith(".jar")) jars.add(Path.of(s));
        }
        long newest = Files.getLastModifiedTime(classes).toMillis();
        for (Path jar : jars) newest = Math.max(newest, Files.getLastModifiedTime(jar).toMillis());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        if (Files.isRegularFile(zip) && Files.getLastModifiedTime(zip).toMillis() > newest) {
            System.out.println("Gradle distribution up to date: " + zip);
            return;
        }
        long start = System.nanoTime();
        Path api = jars.stream().filter(j -> j.getFileName().toString().equals("gradle-api-" + VERSION + ".jar"))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("gradle-api-" + VERSION + ".jar not on the classpath"));
        Path home = zip.resolveSibling(HOME);
        deleteTree(home);
        Files.createDirectories(home.resolve("lib/plugins"));
        Files.createDirectories(home.resolve("lib/agents"));
        Map<String, byte[]> modules = unshade(api, home.resolve("lib/" + RUNTIME_JAR));
        Set<String> plugins = new HashSet<>();
        for (String list : List.of("gradle-plugins", "gradle-implementation-plugins")) {
            plugins.addAll(List.of(properties(readEntry(api, list + ".properties")).getProperty("plugins").split(",")));
        }
        Set<String> external = new TreeSet<>();
        for (Map.Entry<String, byte[]> module : modules.entrySet()) {
            Properties p = properties(module.getValue());
            external.addAll(names(p.getProperty("runtime")));
            p.setProperty("runtime", join(RUNTIME_JAR, p.getProperty("runtime")));
            String dir = plugins.contains(module.getKey()) ? "lib/plugins/" : "lib/";
            Map<String, byte[]> content = new LinkedHashMap<>();
            content.put(module.getKey() + "-classpath.properties", store(p));
            writeJar(home.resolve(dir + module.getKey() + "-" + VERSION + ".jar"),
                classPath(dir) + (module.getKey().equals(CLI_MAIN) ? "Main-Class: org.gradle.launcher.GradleMain\n" : ""),
                content);
        }
        for (StandIn standIn : STAND_INS) {
            Properties p = new Properties();
            p.setProperty("projects", standIn.needs() == null ? ""
                : join(properties(modules.get(standIn.needs())).getProperty("projects"), standIn.needs()));
            p.setProperty("runtime", RUNTIME_JAR);
            Map<String, byte[]> content = new LinkedHashMap<>();
            content.put(standIn.module() + "-classpath.properties", store(p));
            for (String entry : standIn.entries()) content.putAll(standInEntries(classes, entry));
            writeJar(home.resolve(standIn.dir() + standIn.module() + "-" + VERSION + ".jar"),
                standIn.manifest() == null ? classPath(standIn.dir()) : standIn.manifest(), content);
        }
        // Jars Gradle loads by name: real ones where given, empty ones for those whose classes the
        // runtime jar holds.
        Map<String, Path> real = new LinkedHashMap<>();
        for (Path jar : jars) real.put(jar.getFileName().toString(), jar);
        for (String name : external) {
            Path target = home.resolve("lib/" + name);
            if (real.containsKey(name)) {
                Files.copy(real.get(name), target);
            } else {
                writeJar(target, "", Map.of());
            }
        }
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("bin/gradle"), SCRIPT);
        home.resolve("bin/gradle").toFile().setExecutable(true, false);
        zip(home, zip);
        System.out.printf("Gradle distribution assembled in %.1fs: %s%n", (System.nanoTime() - start) / 1e9, zip);
    }

    /** The stand-in's class (with its nested classes) or resource, from this module's classes. */
    static Map<String, byte[]> standInEntries(Path classes, String entry) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        if (entry.startsWith("META-INF/")) {
            out.put(entry, Files.readAllBytes(classes.resolve(entry)));
            return out;
        }
        Path dir = classes.resolve(entry).getParent();
        String simple = entry.substring(entry.lastIndexOf('/') + 1);
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.sorted().toList()) {
                String n = f.getFileName().toString();
                if (n.equals(simple + ".class") || n.startsWith(simple + "$") && n.endsWith(".class")) {
                    out.put(entry.substring(0, entry.length() - simple.length()) + n, unshadeClass(Files.readAllBytes(f)));
                }
            }
        }
        if (out.isEmpty()) throw new IllegalStateException("stand-in not compiled: " + entry);
        return out;
    }

    static void writeJar(Path jar, String manifest, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(jar))) {
            zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zos.write(("Manifest-Version: 1.0\n" + manifest).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
            }
        }
    }

    /** Zips the installation under its own folder name, jars stored as they are, bin/ executable. */
    static void zip(Path home, Path zip) throws IOException {
        Path tmp = zip.resolveSibling(zip.getFileName() + ".tmp");
        try (org.apache.tools.zip.ZipOutputStream zos = new org.apache.tools.zip.ZipOutputStream(tmp.toFile());
             Stream<Path> files = Files.walk(home)) {
            for (Path f : files.sorted().toList()) {
                String name = HOME + home.relativize(f).toString().replace(File.separatorChar, '/');
                boolean dir = Files.isDirectory(f);
                org.apache.tools.zip.ZipEntry e = new org.apache.tools.zip.ZipEntry(dir ? (name.endsWith("/") ? name : name + "/") : name);
                e.setTime(Files.getLastModifiedTime(f).toMillis());
                if (dir) {
                    e.setUnixMode(040755);
                    zos.putNextEntry(e);
                    continue;
                }
                e.setUnixMode(Files.isExecutable(f) ? 0100755 : 0100644);
                byte[] data = Files.readAllBytes(f);
                if (name.endsWith(".jar")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                zos.putNextEntry(e);
                zos.write(data);
                zos.closeEntry();
            }
        }
        Files.move(tmp, zip, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] readEntry(Path jar, String name) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile()); InputStream in = z.getInputStream(z.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    static Properties properties(byte[] data) throws IOException {
        Properties p = new Properties();
        p.load(new java.io.ByteArrayInputStream(data));
        return p;
    }

    static byte[] store(Properties p) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String key : new TreeSet<>(p.stringPropertyNames())) out.append(key).append('=').append(p.getProperty(key)).append('\n');
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static List<String> names(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (String s : list.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    static String join(String first, String rest) {
        return rest == null || rest.isBlank() ? first : first == null || first.isBlank() ? rest : first + "," + rest;
    }

    /**
     * Writes the runtime jar with the shading undone, and returns the module classpath properties
     * it holds (by module name).
     */
    static Map<String, byte[]> unshade(Path api, Path out) throws IOException {
        Map<String, byte[]> modules = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        try (ZipFile in = new ZipFile(api.toFile());
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            zos.setLevel(1);
            for (ZipEntry e : Collections.list(in.entries())) {
                String name = e.getName();
                if (DROPPED.contains(name) || signature(name)) continue;
                String target = name.startsWith(SERVICES)
                    ? SERVICES + unshadeText(name.substring(SERVICES.length()))
                    : name.startsWith(SHADED) ? name.substring(SHADED.length()) : name;
                if (target.isEmpty() || !seen.add(target)) continue;
                byte[] data;
                try (InputStream is = in.getInputStream(e)) {
                    data = is.readAllBytes();
                }
                if (name.endsWith("-classpath.properties") && name.indexOf('/') < 0) {
                    modules.put(name.substring(0, name.length() - "-classpath.properties".length()), data);
                }
                if (contains(data, SHADED) || contains(data, SHADED_DOTS)) {
                    data = name.endsWith(".class") ? unshadeClass(data)
                        : unshadeText(new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
                }
                ZipEntry o = new ZipEntry(target);
                o.setTime(e.getTime());
                zos.putNextEntry(o);
                zos.write(data);
                zos.closeEntry();
            }
        }
        return modules;
    }

    static boolean signature(String name) {
        if (!name.startsWith("META-INF/") || name.indexOf('/', 9) >= 0) return false;
        return name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC");
    }

    static final Remapper UNSHADE = new Remapper() {
        @Override
        public String map(String internalName) {
            return internalName.startsWith(SHADED) ? internalName.substring(SHADED.length()) : internalName;
        }

        @Override
        public Object mapValue(Object value) {
            return value instanceof String s ? unshadeText(s) : super.mapValue(value);
        }
    };

    static byte[] unshadeClass(byte[] data) {
        ClassReader reader = new ClassReader(data);
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, UNSHADE), 0);
        return writer.toByteArray();
    }

    static String unshadeText(String s) {
        return s.replace(SHADED, "").replace(SHADED_DOTS, "");
    }

    static boolean contains(byte[] data, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0, end = data.length - t.length; i <= end; i++) {
            for (int j = 0; j < t.length; j++) {
                if (data[i + j] != t[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Collections.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
