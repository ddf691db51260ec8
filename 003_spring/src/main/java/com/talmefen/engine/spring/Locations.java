package com.talmefen.engine.spring;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.ResourceUtils;
import org.eclipse.lsp4j.Location;

/**
 * Positions of bindings declared outside the unit being read: in other
 * compilation units, in jars, and in the class folders compiled from Scala
 * sources ("bridged"), where the Scala file is found and searched by name.
 */
final class Locations {

    /** Class folder (OS path) -> the Scala source directory it was compiled from. */
    private final Map<String, Path> bridges = new HashMap<>();
    /** Scala file uri -> its locator. */
    private final Map<String, ScalaLocator> locators = new HashMap<>();

    /** Where a type, field or method is declared, or null when that is not known. */
    Loc of(IBinding b) {
        IJavaElement e = b == null ? null : b.getJavaElement();
        if (e == null)
            return null;
        // Elements outside bridged class folders take the position JDT reports.
        ScalaLocator scala = scala(e);
        if (scala == null)
            return jdt(e);
        if (b instanceof ITypeBinding t)
            return scala.type(scalaName(t));
        if (b instanceof IVariableBinding f)
            return f.getDeclaringClass() == null ? null : scala.member(scalaName(f.getDeclaringClass()), f.getName(), false);
        if (!(b instanceof IMethodBinding m))
            return null;
        String type = scalaName(m.getDeclaringClass());
        // A Scala constructor is the class header.
        return m.isConstructor() ? scala.type(type) : scala.member(type, m.getName(), true);
    }

    /** Where parameter {@code index} of a method is declared, else the method. */
    Loc parameter(IMethodBinding m, int index) {
        IJavaElement e = m.getJavaElement();
        ScalaLocator scala = e == null ? null : scala(e);
        if (scala != null) {
            String[] names = m.getParameterNames();
            // The names array may be shorter than the index; then no name is searched.
            String name = index < names.length ? names[index] : null;
            // Compiled without parameter names: the search falls back to the type.
            return scala.parameter(scalaName(m.getDeclaringClass()),
                    name == null || name.matches("arg\\d+") ? null : name);
        }
        try {
            // This bound check keeps a bad index from throwing outside the catch.
            if (e instanceof IMethod method && index < method.getParameters().length) {
                Loc loc = jdt(method.getParameters()[index]);
                if (loc != null)
                    return loc;
            }
        } catch (JavaModelException ignored) {
            // No parameter declarations: the method's position below.
        }
        // For a bridged method this is reached only when the Scala search gave nothing; otherwise
        // it is JDT's position of the method.
        return of(m);
    }

    void bridge(String classFolderOsPath, Path sourceDir) {
        // A later call for the same folder replaces the earlier source directory.
        bridges.put(classFolderOsPath, sourceDir);
    }

    void forget(String fileUri) {
        // The next lookup reads the file again, so edited Scala text is picked up.
        locators.remove(fileUri);
    }

    /** Drops every Scala position; the bridges are registered again by the next binary scan. */
    void clearScala() {
        locators.clear();
        bridges.clear();
    }

    /**
     * LSP positions are zero-based, as Loc's are, so they are copied unchanged.
     */
    static Loc toLoc(Location l) {
        if (l == null || l.getRange() == null)
            return null;
        return new Loc(l.getUri(), l.getRange().getStart().getLine(), l.getRange().getStart().getCharacter(),
                l.getRange().getEnd().getLine(), l.getRange().getEnd().getCharacter());
    }

    private static Loc jdt(IJavaElement e) {
        try {
            // Any failure is read as "position unknown".
            return toLoc(JDTUtils.toLocation(e));
        } catch (JavaModelException | RuntimeException unknown) {
            return null;
        }
    }

    /** The Scala name of a class: an object's class "Foo$" is the object Foo. */
    private static String scalaName(ITypeBinding t) {
        String name = t.getErasure().getName();
        // Only a trailing "$" is dropped: "Foo$" gives "Foo".
        return name.endsWith("$") ? name.substring(0, name.length() - 1) : name;
    }

    /** The locator of the Scala file an element of a bridged class folder was compiled from, or null. */
    private ScalaLocator scala(IJavaElement e) {
        IPackageFragmentRoot root = (IPackageFragmentRoot) e.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
        IClassFile cf = (IClassFile) e.getAncestor(IJavaElement.CLASS_FILE);
        // The key is the root's OS path and must be written exactly as it was passed to bridge.
        Path dir = root == null || cf == null ? null : bridges.get(root.getPath().toOSString());
        if (dir == null)
            return null;
        try {
            String name = sourceFile(cf.getBytes());
            if (name == null) {
                // No SourceFile attribute: the file is taken to be named after the top-level class.
                name = cf.getElementName().replaceFirst("[$.].*", "") + ".scala";
            }
            String pkg = e.getAncestor(IJavaElement.PACKAGE_FRAGMENT).getElementName();
            // The class folder mirrors one source root, so the source sits in the same package
            // directory; a file declaring another package is found by its name anywhere.
            Path file = (pkg.isEmpty() ? dir : dir.resolve(pkg.replace('.', '/'))).resolve(name);
            if (!Files.isRegularFile(file))
                file = find(dir, name);
            if (file == null)
                return null;
            // The locator cache and forget are keyed by this uri form.
            String uri = ResourceUtils.fixURI(file.toUri());
            ScalaLocator locator = locators.get(uri);
            // A file is read once and kept until forget or clearScala.
            if (locator == null) {
                locator = new ScalaLocator(uri, Files.readString(file, StandardCharsets.UTF_8));
                locators.put(uri, locator);
            }
            return locator;
        } catch (IOException | JavaModelException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The only file of this name under {@code dir}, or null. */
    private static Path find(Path dir, String name) throws IOException {
        // A missing directory gives null rather than an error from the walk.
        if (!Files.isDirectory(dir))
            return null;
        try (Stream<Path> files = Files.walk(dir)) {
            // Stopping at a second match is enough to know the name is ambiguous, and an ambiguous
            // name gives null.
            var found = files.filter(f -> f.getFileName().toString().equals(name)).limit(2).toList();
            return found.size() == 1 ? found.get(0) : null;
        }
    }

    /**
     * A class's {@code SourceFile} attribute, read without a class file library, or
     * {@code null} when the bytes are not a class file it can read or the attribute is missing.
     */
    static String sourceFile(byte[] bytes) throws IOException {
        // Truncated bytes throw EOFException instead of returning null. A name index outside the
        // pool throws as well.
        var in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE)
            return null;
        in.skipBytes(4); // minor, major
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        // Constant pool entries start at index 1; utf8 is indexed by entry number.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                // readUTF reads a 2-byte length and modified UTF-8, the form of class file
                // strings.
                case 1 -> utf8[i] = in.readUTF();
                // These entries hold one 2-byte index.
                case 7, 8, 16, 19, 20 -> in.skipBytes(2);
                // This entry is a kind byte followed by a 2-byte index.
                case 15 -> in.skipBytes(3);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipBytes(4);
                case 5, 6 -> {
                    in.skipBytes(8);
                    i++; // 8 byte constants take two slots
                }
                // An entry of unknown size leaves the rest of the pool unreadable.
                default -> {
                    return null;
                }
            }
        }
        in.skipBytes(6); // access, this, super
        in.skipBytes(2 * in.readUnsignedShort()); // interfaces
        // Fields and methods share one layout, so one loop skips both.
        for (int members = 0; members < 2; members++) {
            // fields, then methods: each ends with its attributes
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                in.skipBytes(6); // access, name, descriptor
                int attributes = in.readUnsignedShort();
                for (int a = 0; a < attributes; a++) {
                    in.skipBytes(2);
                    in.skipBytes(in.readInt());
                }
            }
        }
        int attributes = in.readUnsignedShort();
        for (int i = 0; i < attributes; i++) {
            int name = in.readUnsignedShort();
            int length = in.readInt();
            // A name index that is not a Utf8 entry is null here and never matches.
            if ("SourceFile".equals(utf8[name]))
                return utf8[in.readUnsignedShort()];
            in.skipBytes(length);
        }
        return null;
    }
}
