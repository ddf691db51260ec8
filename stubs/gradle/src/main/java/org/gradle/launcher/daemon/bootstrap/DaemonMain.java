/*
 * Stands in for Gradle's own DaemonMain (module gradle-daemon-server), which the installation
 * assembled from dev.gradleplugins:gradle-api lacks. Written from what the runtime classes need:
 * it reads the startup parameters DefaultDaemonStarter writes to the process's stdin, runs the
 * daemon services, tells the client where the daemon listens (DaemonStartupCommunication) and
 * detaches by closing stdout/stderr, logging to daemon-<pid>.out.log from then on.
 */
package org.gradle.launcher.daemon.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.logging.LogLevel;
import org.gradle.internal.UncheckedException;
import org.gradle.internal.classpath.DefaultClassPath;
import org.gradle.internal.instrumentation.agent.AgentInitializer;
import org.gradle.internal.logging.LoggingManagerInternal;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.serialize.kryo.KryoBackedDecoder;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.stream.EncodedStream;
import org.gradle.launcher.bootstrap.EntryPoint;
import org.gradle.launcher.bootstrap.ExecutionListener;
import org.gradle.launcher.daemon.configuration.DaemonPriority;
import org.gradle.launcher.daemon.configuration.DaemonServerConfiguration;
import org.gradle.launcher.daemon.configuration.DefaultDaemonServerConfiguration;
import org.gradle.launcher.daemon.context.DaemonContext;
import org.gradle.launcher.daemon.server.Daemon;
import org.gradle.launcher.daemon.server.DaemonLogFile;
import org.gradle.launcher.daemon.server.DaemonProcessState;
import org.gradle.launcher.daemon.server.MasterExpirationStrategy;
import org.gradle.util.GradleVersion;

/** Runs one daemon until it expires or is stopped. */
public class DaemonMain extends EntryPoint {
    @Override
    protected void doAction(String[] args, ExecutionListener listener) {
        // The only argument is the Gradle version the client expects.
        if (args.length != 1 || !GradleVersion.current().getVersion().equals(args[0])) {
            throw new IllegalArgumentException("This daemon runs Gradle " + GradleVersion.current().getVersion()
                + " but was started with arguments " + String.join(" ", args));
        }
        DaemonServerConfiguration configuration;
        File gradleUserHome;
        List<File> additionalClassPath = new ArrayList<File>();
        NativeServices.NativeServicesMode nativeServicesMode;
        KryoBackedDecoder decoder = new KryoBackedDecoder(new EncodedStream.EncodedInput(System.in));
        try {
            // In the order DefaultDaemonStarter writes them.
            gradleUserHome = new File(decoder.readString());
            File baseDir = new File(decoder.readString());
            int idleTimeoutMs = decoder.readSmallInt();
            int periodicCheckIntervalMs = decoder.readSmallInt();
            boolean singleUse = decoder.readBoolean();
            nativeServicesMode = NativeServices.NativeServicesMode.values()[decoder.readSmallInt()];
            String uid = decoder.readString();
            DaemonPriority priority = DaemonPriority.values()[decoder.readSmallInt()];
            List<String> jvmOptions = new ArrayList<String>();
            for (int i = decoder.readSmallInt(); i > 0; i--) jvmOptions.add(decoder.readString());
            for (int i = decoder.readSmallInt(); i > 0; i--) additionalClassPath.add(new File(decoder.readString()));
            configuration = new DefaultDaemonServerConfiguration(uid, baseDir, idleTimeoutMs, periodicCheckIntervalMs,
                singleUse, priority, jvmOptions, nativeServicesMode);
        } catch (IOException e) {
            throw UncheckedException.throwAsUncheckedException(e);
        }

        NativeServices.initializeOnDaemon(gradleUserHome, nativeServicesMode);
        // Until the client has read the greeting, stdout and stderr lead to it; after that they
        // are closed, so the logging set up below writes to the daemon log instead.
        PrintStream clientOut = System.out;
        PrintStream clientErr = System.err;
        DeferredFileOutput logOutput = new DeferredFileOutput();
        PrintStream log = new PrintStream(logOutput, true);
        System.setOut(log);
        System.setErr(log);
        ServiceRegistry loggingRegistry = LoggingServiceRegistry.newCommandLineProcessLogging();
        LoggingManagerInternal loggingManager = loggingRegistry.newInstance(LoggingManagerInternal.class);
        loggingManager.setLevelInternal(LogLevel.INFO);
        loggingManager.start();

        DaemonProcessState state = new DaemonProcessState(configuration, loggingRegistry, loggingManager,
            DefaultClassPath.of(additionalClassPath));
        try {
            ServiceRegistry services = state.getServices();
            File logFile = services.get(DaemonLogFile.class).getFile();
            logOutput.open(logFile);
            Daemon daemon = services.get(Daemon.class);
            services.get(AgentInitializer.class).maybeConfigureInstrumentationAgent();
            daemon.start();
            try {
                DaemonContext context = daemon.getDaemonContext();
                new DaemonStartupCommunication().printDaemonStarted(clientOut, context.getPid(), daemon.getUid(),
                    daemon.getAddress(), logFile);
                clientOut.flush();
                // Detach: the client waits for these streams to close, then connects to this daemon,
                // which stays registered as busy until that first client's build is done.
                clientOut.close();
                clientErr.close();
                try {
                    System.in.close();
                } catch (IOException ignored) {
                    // Nothing reads stdin any more either way.
                }
                state.stopped(daemon.stopOnExpiration(services.get(MasterExpirationStrategy.class),
                    configuration.getPeriodicCheckIntervalMs()));
            } finally {
                daemon.stop();
            }
        } finally {
            state.close();
            loggingManager.stop();
        }
    }

    /** Holds output until the daemon log file is known, then appends everything to it. */
    private static final class DeferredFileOutput extends java.io.OutputStream {
        private final java.io.ByteArrayOutputStream early = new java.io.ByteArrayOutputStream();
        private FileOutputStream file;

        synchronized void open(File logFile) {
            try {
                logFile.getParentFile().mkdirs();
                file = new FileOutputStream(logFile, true);
                early.writeTo(file);
            } catch (IOException e) {
                throw UncheckedException.throwAsUncheckedException(e);
            }
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if (file != null) file.write(b); else early.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (file != null) file.write(b, off, len); else early.write(b, off, len);
        }

        @Override
        public synchronized void flush() throws IOException {
            if (file != null) file.flush();
        }
    }
}
