package com.talmefen.engine.cli;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Deals with a jdtls a previous engine left on a workspace: one whose engine is
 * gone, or whose engine is the one this engine replaces. A jdtls of another live
 * engine is left alone.
 */
final class Leftovers {

    private Leftovers() {}

    // How long a jdtls of the replaced engine gets to exit on its own.
    private static final long REPLACED_GRACE_MILLIS = 5000;

    // How long a stopped jdtls gets to exit, before and after being killed.
    private static final long STOP_GRACE_MILLIS = 5000;

    /**
     * Stops each jdtls running on {@code workspace} whose engine is gone or shares
     * this engine's parent, after giving a replaced one a moment to exit on its own,
     * and reports how many it stopped.
     */
    static int stopJdtls(Path workspace, PrintStream log) {
        String ws = workspace.toAbsolutePath().toString();
        long self = ProcessHandle.current().pid();
        // The parent of this engine; a jdtls whose engine has the same parent belongs to the
        // engine being replaced.
        long app = ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L);
        List<ProcessHandle> found;
        try (Stream<ProcessHandle> all = ProcessHandle.allProcesses()) {
            // This engine's own process is excluded; matching is on the exact -data argument.
            found = all.filter(p -> p.pid() != self && usesWorkspace(p, ws)).toList();
        }
        int stopped = 0;
        for (ProcessHandle jdtls : found) {
            // A parent that is pid 1, no longer alive or not an engine makes the jdtls an orphan.
            Optional<ProcessHandle> engine = jdtls.parent().filter(p -> p.pid() > 1 && p.isAlive() && isEngine(p));
            boolean orphan = engine.isEmpty();
            boolean replaced = engine.isPresent()
                && engine.get().parent().map(ProcessHandle::pid).orElse(-2L) == app;
            if (!orphan && !replaced) {
                log.println("snout-engine: jdtls (pid " + jdtls.pid()
                    + ") of another engine uses this workspace; leaving it");
                continue;
            }
            // A replaced jdtls that exits within its grace period is not counted.
            if (replaced && waitFor(jdtls, REPLACED_GRACE_MILLIS)) {
                continue;
            }
            jdtls.destroy();
            if (!waitFor(jdtls, STOP_GRACE_MILLIS)) {
                jdtls.destroyForcibly();
                waitFor(jdtls, STOP_GRACE_MILLIS);
            }
            log.println("snout-engine: stopped jdtls (pid " + jdtls.pid() + ") left on this workspace by "
                + (orphan ? "an engine that is gone" : "the engine this one replaces"));
            stopped++;
        }
        return stopped;
    }

    /** jdtls given this workspace as its -data, judged from its arguments alone. */
    static boolean usesWorkspace(ProcessHandle p, String workspace) {
        // Without readable arguments a process is never treated as using the workspace; the path
        // must match as an exact string.
        String[] args = p.info().arguments().orElse(null);
        if (args == null) {
            return false;
        }
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-data".equals(args[i]) && workspace.equals(args[i + 1])) {
                return true;
            }
        }
        return false;
    }

    /** Whether a process's arguments name the engine's main class. */
    private static boolean isEngine(ProcessHandle p) {
        String[] args = p.info().arguments().orElse(new String[0]);
        for (String a : args) {
            if (a.equals(SnoutEngine.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to {@code millis} for the process to exit; true when it is gone. */
    private static boolean waitFor(ProcessHandle p, long millis) {
        if (!p.isAlive()) {
            return true;
        }
        try {
            p.onExit().get(millis, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            // On timeout or interruption the process counts as gone only if it is no longer alive.
            return !p.isAlive();
        }
    }
}
