package com.talmefen.engine.spring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

/**
 * Reads annotation bindings: finds annotations directly or through meta-annotations,
 * and reads member values, defaults included.
 */
final class Annotations {

    // Sets that accept contains(null): an annotation whose type does not resolve has no name.
    static final Set<String> INJECT = names("jakarta.inject.Inject", "javax.inject.Inject");
    static final Set<String> NAMED = names("jakarta.inject.Named", "javax.inject.Named");
    static final Set<String> RESOURCE = names("jakarta.annotation.Resource", "javax.annotation.Resource");

    /**
     * An annotation found through {@code top}, the one present on the element: {@code found}
     * is {@code top} itself for a direct hit, else a meta-annotation at some depth.
     */
    record Found(IAnnotationBinding top, IAnnotationBinding found) {
    }

    private Annotations() {
    }

    private static Set<String> names(String... names) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(names)));
    }

    /**
     * List.of rejects contains(null), which is why the overload below checks the name before
     * lookup.
     */
    static IAnnotationBinding direct(IAnnotationBinding[] as, String fqn) {
        return direct(as, List.of(fqn));
    }

    /** The first annotation whose type is one of {@code fqns}, or null. */
    static IAnnotationBinding direct(IAnnotationBinding[] as, Collection<String> fqns) {
        if (as == null)
            return null;
        for (IAnnotationBinding a : as) {
            String n = name(a);
            // Unresolved annotations have no name and never match.
            if (n != null && fqns.contains(n))
                return a;
        }
        return null;
    }

    /** The annotation {@code fqn}, present directly or as a meta-annotation of one present, or null. */
    static Found meta(IAnnotationBinding[] as, String fqn) {
        // A direct hit wins even when an annotation earlier in the array would reach fqn as a
        // meta-annotation.
        IAnnotationBinding d = direct(as, fqn);
        if (d != null)
            return new Found(d, d);
        if (as == null)
            return null;
        for (IAnnotationBinding a : as) {
            // Each annotation present gets its own seen set, so types visited under one do not
            // hide paths under the next.
            IAnnotationBinding found = search(a, fqn, new HashSet<>());
            if (found != null)
                return new Found(a, found);
        }
        return null;
    }

    /** Depth first through the meta-annotations of {@code a}, each annotation type once. */
    private static IAnnotationBinding search(IAnnotationBinding a, String fqn, Set<String> seen) {
        ITypeBinding t = a.getAnnotationType();
        // The JDK annotations on annotations, such as Retention and Documented, annotate
        // themselves; skipping them and marking each type key as seen keeps the recursion finite.
        if (t == null || skipped(name(a)) || !seen.add(t.getKey()))
            return null;
        for (IAnnotationBinding m : t.getAnnotations()) {
            // The match is tested before the skip rule in the next call, so a java.lang.annotation
            // type can still be found.
            if (fqn.equals(name(m)))
                return m;
            IAnnotationBinding found = search(m, fqn, seen);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The annotations given and all their meta-annotations; each annotation type is expanded once. */
    static List<IAnnotationBinding> all(IAnnotationBinding[] as) {
        List<IAnnotationBinding> out = new ArrayList<>();
        collect(as, out, new HashSet<>());
        return out;
    }

    private static void collect(IAnnotationBinding[] as, List<IAnnotationBinding> out, Set<String> seen) {
        if (as == null)
            return;
        for (IAnnotationBinding a : as) {
            // Skipped annotations are neither listed nor expanded.
            if (skipped(name(a)))
                continue;
            // Two composed annotations may each carry an import of their own, so instances are
            // all kept; only the expansion of a type is done once.
            out.add(a);
            // Not null here: an annotation whose type does not resolve has no name and was skipped
            // above.
            if (seen.add(a.getAnnotationType().getKey()))
                collect(a.getAnnotationType().getAnnotations(), out, seen);
        }
    }

    /** Unresolved annotations and the JDK's annotations on annotations lead nowhere. */
    private static boolean skipped(String name) {
        return name == null || name.startsWith("java.lang.annotation.");
    }

    static String name(IAnnotationBinding a) {
        ITypeBinding t = a == null ? null : a.getAnnotationType();
        return t == null ? null : t.getQualifiedName();
    }

    /** A member's value, its default when not given; null when {@code a} is null or has no such member. */
    static Object value(IAnnotationBinding a, String member) {
        if (a == null)
            return null;
        // JDT's getAllMemberValuePairs also lists members left at their defaults, so defaults come
        // back as well.
        for (IMemberValuePairBinding p : a.getAllMemberValuePairs()) {
            if (member.equals(p.getName()))
                return p.getValue();
        }
        return null;
    }

    /** The strings of a value: none for null, one for a string, the strings of an array. */
    static List<String> strings(Object v) {
        return elements(v, String.class);
    }

    /** The strings of the first of {@code members} that holds any, e.g. "value" then its alias "basePackages". */
    static List<String> firstStrings(IAnnotationBinding a, String... members) {
        for (String m : members) {
            List<String> values = strings(value(a, m));
            if (!values.isEmpty())
                return values;
        }
        // A new mutable list, empty when no member holds a string.
        return new ArrayList<>();
    }

    /** The classes of a class-valued member. */
    static List<ITypeBinding> types(Object v) {
        return elements(v, ITypeBinding.class);
    }

    /** The annotations of an annotation-valued member. */
    static List<IAnnotationBinding> annotations(Object v) {
        return elements(v, IAnnotationBinding.class);
    }

    /** The constant names of an enum-valued member: {@code RequestMethod.GET} gives "GET". */
    static List<String> enumNames(Object v) {
        List<String> out = new ArrayList<>();
        for (IVariableBinding e : elements(v, IVariableBinding.class))
            out.add(e.getName());
        return out;
    }

    static boolean booleanValue(IAnnotationBinding a, String member, boolean otherwise) {
        // A missing member or a value that is not a Boolean gives otherwise.
        return value(a, member) instanceof Boolean b ? b : otherwise;
    }

    /** The elements of {@code type} in an array value, or a single value of that type; others are skipped. */
    private static <T> List<T> elements(Object v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A null value becomes a single null element, which isInstance rejects, so null gives an
        // empty list.
        for (Object o : v instanceof Object[] array ? Arrays.asList(array) : Collections.singletonList(v)) {
            if (type.isInstance(o))
                out.add(type.cast(o));
        }
        return out;
    }
}
