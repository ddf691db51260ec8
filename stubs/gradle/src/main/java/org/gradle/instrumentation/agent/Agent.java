/*
 * Stands in for Gradle's own instrumentation agent (module gradle-instrumentation-agent), which
 * the installation assembled from dev.gradleplugins:gradle-api lacks. Written from what the
 * runtime classes need: AgentControl finds this class through the system class loader and calls
 * isApplied() and installTransformer(ClassFileTransformer) on it.
 */
package org.gradle.instrumentation.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/** Keeps the JVM's instrumentation for Gradle's class transformers. */
public class Agent {
    private static volatile Instrumentation instrumentation;

    public static void premain(String agentArgs, Instrumentation inst) {
        instrumentation = inst;
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        instrumentation = inst;
    }

    public static boolean isApplied() {
        return instrumentation != null;
    }

    public static boolean installTransformer(ClassFileTransformer transformer) {
        Instrumentation inst = instrumentation;
        if (inst == null) return false;
        inst.addTransformer(transformer);
        return true;
    }
}
