package com.talmefen.engine.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.internal.consumer.DefaultGradleConnector;

/**
 * Lifecycle of the Gradle daemons the engine starts. Daemons are found through
 * the {@code daemon-<pid>.out.log} files in the registry's version directories,
 * and each pid is checked against the process's command line and start time
 * before it is treated as a daemon.
 */
final class Daemons {
    /** Idle timeout the engine asks Gradle to run with. */
    static final int IDLE_MINUTES = 15;

    /**
     * Volatile so a timeout set on one thread is seen by connectors configured on another.
     */
    private static volatile int idleMinutes = IDLE_MINUTES;

    /** The class name Gradle's daemon processes run. */
    private static final String DAEMON_MAIN = "org.gradle.launcher.daemon.bootstrap.GradleDaemon";

    /** The per-daemon log Gradle writes in the registry. */
    private static final Pattern LOG = Pattern.compile("daemon-(\\d+)\\.out\\.log");

    /** System property naming a fallback daemon registry directory. */
    static final String FALLBACK_REGISTRY = "snout.engine.daemonRegistry";

    private Daemons() {}

    /** The directory holding this project's daemon registry, keyed by a hash of the project path. */
    static File registry(Path cacheDir, File projectDir) {
        // Sixteen hex characters of the digest keep the directory name short while separating
        // projects.
        String hash = Sync.sha256(projectDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8))
                .substring(0, 16);
        return cacheDir.resolve("daemons").resolve(hash).toFile();
    }

    /** The daemon registry set with the fallback property, if any. */
    static File fallbackRegistry() {
        String dir = System.getProperty(FALLBACK_REGISTRY);
        return dir == null || dir.isBlank() ? null : new File(dir);
    }

    static void idleMinutes(int minutes) {
        // Values below one are raised to one minute.
        idleMinutes = Math.max(1, minutes);
    }

    static int idleMinutes() {
        return idleMinutes;
    }

    /**
     * Point a connector at the project's own daemon registry and the configured
     * idle timeout. Only Gradle's own connector can take them; anything else is
     * left alone.
     */
    static void configure(GradleConnector connector, File registry) {
        // Other connector types are left with Gradle's default registry and timeout.
        if (connector instanceof DefaultGradleConnector c) {
            c.daemonBaseDir(registry);
            c.daemonMaxIdleTime(idleMinutes, TimeUnit.MINUTES);
        }
    }

    /**
     * Stop every daemon recorded in the registry, waiting up to the grace period
     * before killing the ones still alive.
     *
     * @return how many daemons were asked to stop
     */
    static int stop(File registry, long graceMillis, PrintStream log) {
        List<ProcessHandle> daemons = running(registry.toPath());
        if (daemons.isEmpty()) return 0;
        List<CompletableFuture<ProcessHandle>> exits = new ArrayList<>();
        for (ProcessHandle daemon : daemons) {
            // Every daemon is signalled before any waiting, so their shutdowns overlap within one
            // grace period.
            daemon.destroy();
            exits.add(daemon.onExit());
        }
        try {
            // A timeout, interruption or failed exit future all land in the catch and lead to
            // forcible kills.
            CompletableFuture.allOf(exits.toArray(new CompletableFuture[0]))
                    .get(graceMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Still running after the grace period: kill it.
            for (ProcessHandle daemon : daemons) {
                if (daemon.isAlive()) daemon.destroyForcibly();
            }
        }
        if (log != null) {
            log.println("snout-engine: stopped " + daemons.size() + " Gradle daemon(s)");
        }
        // The count is of daemons asked to stop, not of those confirmed gone.
        return daemons.size();
    }

    /**
     * The live daemon processes this registry records, matched by the pid the
     * logs in its version directories name.
     */
    static List<ProcessHandle> running(Path registry) {
        List<ProcessHandle> out = new ArrayList<>();
        if (!Files.isDirectory(registry)) return out;
        try (DirectoryStream<Path> versions = Files.newDirectoryStream(registry, Files::isDirectory)) {
            for (Path version : versions) {
                try (DirectoryStream<Path> logs = Files.newDirectoryStream(version, "daemon-*.out.log")) {
                    for (Path file : logs) {
                        Matcher m = LOG.matcher(file.getFileName().toString());
                        // The glob also admits names like "daemon-x.out.log"; the pattern keeps
                        // only numeric pids.
                        if (m.matches()) daemon(Long.parseLong(m.group(1)), file).ifPresent(out::add);
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable registry yields whatever was found so far.
        }
        return out;
    }

    private static Optional<ProcessHandle> daemon(long pid, Path logFile) throws IOException {
        ProcessHandle process = ProcessHandle.of(pid).orElse(null);
        if (process == null || !process.isAlive()) return Optional.empty();
        ProcessHandle.Info info = process.info();
        // An unreadable command line becomes empty and so fails the daemon check below.
        String command = info.commandLine().orElse("");
        Instant started = info.startInstant().orElse(null);
        Instant logged = Files.getLastModifiedTime(logFile).toInstant();
        // A process started after its log was last written is not the daemon
        // that wrote it, but a reused pid.
        if (!command.contains(DAEMON_MAIN) || started == null || started.isAfter(logged)) {
            return Optional.empty();
        }
        return Optional.of(process);
    }
}
