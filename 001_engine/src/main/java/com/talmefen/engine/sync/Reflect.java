package com.talmefen.engine.sync;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reflective reads of Gradle objects, so the plugin works across Gradle versions: whatever a
 * version lacks, a method, a property or a value, reads as null.
 */
final class Reflect {

    private Reflect() {
    }

    /**
     * Calls a public method; {@code typesAndValues} alternates parameter types and arguments.
     * Null when the target is null or has no such method. A failure of the method itself is
     * thrown on.
     */
    static Object call(Object target, String name, Object... typesAndValues) {
        if (target == null) return null;
        // Types and values come in pairs: (String.class, "x") gives types [String] and args ["x"].
        // An odd last element is dropped.
        Class<?>[] types = new Class<?>[typesAndValues.length / 2];
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndValues[2 * i];
            args[i] = typesAndValues[2 * i + 1];
        }
        Method method;
        try {
            // Only public methods are found, inherited ones included, and only with these exact
            // parameter types: int.class does not match an Integer parameter.
            method = target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
        // A public method of a non-public class is not accessible without this.
        method.trySetAccessible();
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked failures pass through as they are; checked ones are wrapped.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            // Also reached when trySetAccessible was refused.
            return null;
        }
    }

    /** A property by its getter, else an extension of that name; null when there is neither. */
    static Object property(Object target, String name) {
        if (target == null) return null;
        // name must not be empty. "jvmTarget" gives getJvmTarget, then isJvmTarget.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
                // Probing first tells an absent getter from one that returns null. A getter that
                // returns null gives null without trying the extensions.
                target.getClass().getMethod(getter);
                return call(target, getter);
            } catch (NoSuchMethodException e) {
                // the next form, then the extensions
            }
        }
        // Null when the target has no getExtensions or no extension of that name.
        return call(call(target, "getExtensions"), "findByName", String.class, name);
    }

    /** The value of a provider (null when it has none); any other value as it is. */
    static Object unwrap(Object value) {
        if (value == null) return null;
        try {
            // Any object with a public no-argument getOrNull counts as a provider.
            value.getClass().getMethod("getOrNull");
        } catch (NoSuchMethodException e) {
            return value;
        }
        // Unwrapped once only: a provider of a provider gives the inner provider.
        return call(value, "getOrNull");
    }

    static String string(Object value) {
        Object v = unwrap(value);
        return v == null ? null : v.toString();
    }

    /** The items' texts; an absent collection is empty. */
    static List<String> strings(Object value) {
        Object v = unwrap(value);
        List<String> out = new ArrayList<>();
        if (v instanceof Iterable) {
            // A null item becomes the text "null".
            for (Object item : (Iterable<?>) v) out.add(String.valueOf(item));
        }
        return out;
    }

    static List<String> paths(Collection<File> files) {
        List<String> out = new ArrayList<>();
        for (File f : files) out.add(f.getAbsolutePath());
        return out;
    }

    /** A File, Path, or Gradle Directory/RegularFile (or a provider of one) as a File; else null. */
    static File file(Object value) {
        Object v = unwrap(value);
        if (v instanceof File) return (File) v;
        if (v instanceof Path) return ((Path) v).toFile();
        Object file = call(v, "getAsFile");
        return file instanceof File ? (File) file : null;
    }

    /** Whether the object is of the named class or interface, without loading that class. */
    static boolean isInstance(Object value, String className) {
        if (value == null) return false;
        // The walk goes breadth-first over superclasses and interfaces, comparing names. A class
        // of the same name from another class loader also matches.
        List<Class<?>> queue = new ArrayList<>();
        queue.add(value.getClass());
        for (int i = 0; i < queue.size(); i++) {
            Class<?> c = queue.get(i);
            if (c.getName().equals(className)) return true;
            if (c.getSuperclass() != null) queue.add(c.getSuperclass());
            for (Class<?> itf : c.getInterfaces()) queue.add(itf);
        }
        return false;
    }

    /** The class as written in the build, not the subclass Gradle generates for it. */
    static Class<?> declaredType(Object value) {
        // value must not be null.
        Class<?> type = value.getClass();
        // Every _Decorated level is stripped, down to the first class without that suffix.
        while (type.getName().endsWith("_Decorated") && type.getSuperclass() != null) {
            type = type.getSuperclass();
        }
        return type;
    }
}
