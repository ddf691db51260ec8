package com.talmefen.engine.cli;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Arranges the classes compiled from Scala sources into one folder per source root.
 *
 * <p>A {@code .class} is routed by its {@code SourceFile} attribute: it goes to the folder of the
 * source root that holds that file in the class's package directory, or else to the only source
 * root that has a Scala file of that name anywhere, or else to {@code other}. Classes are hard
 * linked where possible and copied otherwise, and files no longer wanted are removed from the
 * mirror.</p>
 */
final class ScalaClassFolder {

    private ScalaClassFolder() {
    }

    /**
     * One folder of the mirror with the number of classes it holds. {@code sourceDir} is
     * {@code null} for the {@code other} folder.
     */
    record Folder(Path classesDir, Path sourceDir, int classes) {
    }

    /**
     * Links the Scala classes of {@code classes} into {@code mirrorRoot}, one folder per source root
     * of {@code sourceRoots} that holds a Scala source, plus {@code other} for classes no root
     * claims, and returns the folders.
     */
    static List<Folder> mirror(Path classes, Path mirrorRoot, List<Path> sourceRoots)
            throws IOException {
        // Keys are the folder names: a root's index in sourceRoots as a string, or "other". The
        // TreeMap sorts them as strings, so "10" comes before "2" in the returned folders.
        Map<String, Set<Path>> wanted = new TreeMap<>();
        for (int index : scalaRoots(sourceRoots)) {
            wanted.put(Integer.toString(index), new HashSet<>());
        }
        // An existing other folder is kept in the set, so prune does not delete it even when no
        // class lands there this run.
        if (Files.isDirectory(mirrorRoot.resolve("other"))) {
            wanted.put("other", new HashSet<>());
        }
        var byName = new ScalaFilesByName(sourceRoots);
        for (Path source : classFiles(classes)) {
            String file = sourceFile(Files.readAllBytes(source));
            if (file == null || !file.endsWith(".scala")) {
                // Only classes compiled from Scala are mirrored.
                continue;
            }
            // The path relative to classes doubles as the path inside the chosen folder and as the
            // key prune checks, e.g. a/b/C.class goes to <mirrorRoot>/0/a/b/C.class.
            Path relative = classes.relativize(source);
            Path packageDir = relative.getParent();
            String sourceset = "other";
            for (int i = 0; i < sourceRoots.size(); i++) {
                Path root = sourceRoots.get(i);
                // A class in the default package has no parent, so its source is looked for
                // directly under the root.
                Path dir = packageDir == null ? root : root.resolve(packageDir.toString());
                // The first root in list order that has the file in the package directory wins,
                // even if later roots have it too.
                if (Files.isRegularFile(dir.resolve(file))) {
                    sourceset = Integer.toString(i);
                    break;
                }
            }
            if (sourceset.equals("other")) {
                // Fallback for sources whose directory does not match their package; it only
                // applies when exactly one root has a Scala file of that name.
                int root = byName.rootOf(file);
                if (root >= 0) {
                    sourceset = Integer.toString(root);
                }
            }
            // computeIfAbsent covers a root chosen here that scalaRoots did not list.
            wanted.computeIfAbsent(sourceset, name -> new HashSet<>()).add(relative);
            // Linking happens before prune, so a file still wanted is never deleted and
            // re-created.
            link(source, mirrorRoot.resolve(sourceset).resolve(relative.toString()));
        }
        prune(mirrorRoot, wanted);

        return folders(mirrorRoot, sourceRoots, wanted);
    }

    /**
     * The folders {@link #mirror} would return, created if missing, with the classes they
     * currently hold, without linking anything.
     */
    static List<Folder> planned(Path mirrorRoot, List<Path> sourceRoots) throws IOException {
        Map<String, Set<Path>> wanted = new TreeMap<>();
        for (int index : scalaRoots(sourceRoots)) {
            // Empty sets give every folder a count of zero here; the real counts are taken from
            // disk below.
            wanted.put(Integer.toString(index), Set.of());
        }
        if (Files.isDirectory(mirrorRoot.resolve("other"))) {
            wanted.put("other", Set.of());
        }
        List<Folder> out = new ArrayList<>();
        for (Folder folder : folders(mirrorRoot, sourceRoots, wanted)) {
            Files.createDirectories(folder.classesDir());
            out.add(new Folder(folder.classesDir(), folder.sourceDir(),
                    countClasses(folder.classesDir())));
        }
        return out;
    }

    private static List<Folder> folders(
            Path mirrorRoot, List<Path> sourceRoots, Map<String, Set<Path>> wanted)
            throws IOException {
        List<Folder> out = new ArrayList<>();
        for (Map.Entry<String, Set<Path>> sourceset : wanted.entrySet()) {
            Path sourceDir =
                    sourceset.getKey().equals("other")
                            ? null
                            : sourceRoots.get(Integer.parseInt(sourceset.getKey()));
            Path dir = mirrorRoot.resolve(sourceset.getKey());
            // The folder is created even when no class went into it, so each returned classesDir
            // exists.
            Files.createDirectories(dir);
            out.add(new Folder(dir, sourceDir, sourceset.getValue().size()));
        }
        return out;
    }

    /** The indexes of the source roots that contain a Scala source, in {@code sourceRoots} order. */
    static List<Integer> scalaRoots(List<Path> sourceRoots) throws IOException {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < sourceRoots.size(); i++) {
            Path root = sourceRoots.get(i);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (var files = Files.walk(root)) {
                // Files.walk is lazy and anyMatch stops at the first Scala file, so large roots
                // are not walked in full. The root path itself is tested too.
                if (files.anyMatch(path -> path.getFileName().toString().endsWith(".scala"))) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    private static int countClasses(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (var files = Files.walk(dir)) {
            return (int) files.filter(path -> path.toString().endsWith(".class")).count();
        }
    }

    /**
     * The source roots each Scala source file name appears in, indexed on first use by walking
     * every root once.
     */
    private static final class ScalaFilesByName {

        private final List<Path> roots;
        private Map<String, Set<Integer>> index;

        ScalaFilesByName(List<Path> roots) {
            this.roots = roots;
        }

        /** The root {@code fileName} appears in, or {@code -1} when that is none or ambiguous. */
        int rootOf(String fileName) throws IOException {
            // Built on the first call only, so a run that never needs the fallback walks no root a
            // second time. Later changes to the roots are not seen.
            if (index == null) {
                index = new HashMap<>();
                for (int i = 0; i < roots.size(); i++) {
                    if (!Files.isDirectory(roots.get(i))) {
                        continue;
                    }
                    int root = i;
                    try (var files = Files.walk(roots.get(i))) {
                        files.filter(path -> path.toString().endsWith(".scala")).forEach(
                                path ->
                                        index.computeIfAbsent(path.getFileName().toString(),
                                                k -> new HashSet<>()).add(root));
                    }
                }
            }
            Set<Integer> found = index.get(fileName);
            // A name found in two or more roots is ambiguous and gives -1, the same as a name that
            // is not found.
            return found == null || found.size() != 1 ? -1 : found.iterator().next();
        }
    }

    /**
     * Makes {@code target} a hard link to {@code file}, or a copy where linking fails. A target
     * that already is the same file, or has the same size and modification time, is left as it is.
     */
    private static void link(Path file, Path target) throws IOException {
        // The same size and modification time count as unchanged. A copy made with COPY_ATTRIBUTES
        // keeps the mtime, so copies are skipped on later runs as well.
        if (Files.exists(target) && (Files.isSameFile(file, target)
                || Files.size(file) == Files.size(target)
                && Files.getLastModifiedTime(file).equals(Files.getLastModifiedTime(target)))) {
            return;
        }
        Files.createDirectories(target.getParent());
        // createLink fails if the target exists, so an outdated target is removed first.
        Files.deleteIfExists(target);
        try {
            Files.createLink(target, file);
        } catch (IOException | UnsupportedOperationException e) {
            // A fallback for file systems or paths where a hard link cannot be made, for example
            // across devices.
            Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }


    /** Removes mirrored files that are no longer wanted, and empty folders other than the wanted ones. */
    private static void prune(Path mirrorRoot, Map<String, Set<Path>> wanted) throws IOException {
        if (!Files.isDirectory(mirrorRoot)) {
            Files.createDirectories(mirrorRoot);
            return;
        }
        try (var walk = Files.walk(mirrorRoot)) {
            // Reverse order puts children before their parents, so a directory is tested for
            // emptiness only after its files have been pruned.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                if (path.equals(mirrorRoot)) {
                    continue;
                }
                Path relative = mirrorRoot.relativize(path);
                if (Files.isRegularFile(path)) {
                    Set<Path> group = wanted.get(relative.getName(0).toString());
                    // Files directly under mirrorRoot, or in a folder that is not a key, are
                    // always deleted.
                    if (relative.getNameCount() < 2 || group == null
                            || !group.contains(relative.subpath(1, relative.getNameCount()))) {
                        Files.delete(path);
                    }
                } else if (Files.isDirectory(path)) {
                    boolean mirrored =
                            relative.getNameCount() == 1 && wanted.containsKey(relative.toString());
                    if (!mirrored) {
                        try (var children = Files.list(path)) {
                            if (children.findAny().isEmpty()) {
                                Files.delete(path);
                            }
                        }
                    }
                }
            }
        }
    }

    private static List<Path> classFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (var files = Files.walk(dir)) {
            return files.filter(path -> path.toString().endsWith(".class")).toList();
        }
    }

    /**
     * A class's {@code SourceFile} attribute, read without a class file library, or {@code null}
     * when the bytes are not a class file it can read or the attribute is missing.
     */
    static String sourceFile(byte[] bytes) throws IOException {
        var in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE) {
            return null;
        }
        in.skipBytes(4); // minor, major
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        // Constant pool entries start at index 1, and utf8 is indexed by that same entry number so
        // later name indexes can look it up.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                // readUTF reads the class-file modified UTF-8 that starts with a 2-byte length,
                // which matches the CONSTANT_Utf8 layout.
                case 1 -> utf8[i] = in.readUTF();
                case 7, 8, 16, 19, 20 -> in.skipBytes(2);
                case 15 -> in.skipBytes(3);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipBytes(4);
                case 5, 6 -> {
                    in.skipBytes(8);
                    i++; // 8 byte constants take two slots
                }
                default -> {
                    // An unknown tag leaves its size unknown, so parsing cannot go on.
                    return null;
                }
            }
        }
        in.skipBytes(6); // access, this, super
        in.skipBytes(2 * in.readUnsignedShort()); // interfaces
        for (int members = 0; members < 2; members++) {
            // 0 is the fields, 1 the methods: both end with attributes
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                in.skipBytes(6); // access, name, descriptor
                skipAttributes(in);
            }
        }
        int attributes = in.readUnsignedShort();
        for (int i = 0; i < attributes; i++) {
            int name = in.readUnsignedShort();
            int length = in.readInt();
            if ("SourceFile".equals(utf8[name])) {
                // The value is a constant pool index to the file name, for example Foo.scala.
                return utf8[in.readUnsignedShort()];
            }
            in.skipBytes(length); // the interesting one is not always the first
        }
        return null;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipBytes(2); // name
            in.skipBytes(in.readInt());
        }
    }
}
