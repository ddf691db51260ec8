/*
 * Stands in for Gradle's own command line entry point org.gradle.launcher.Main (module
 * gradle-gradle-cli), which the installation assembled from dev.gradleplugins:gradle-api lacks.
 * Written from what the runtime classes need: GradleMain (bin/gradle) loads this module and calls
 * run(String[]). A build runs the way a Tooling API client's does, through Gradle's own
 * ProviderConnection with the command line as build arguments; --stop, --version, --help and
 * --no-daemon (the build runs in this process) are taken here.
 */
package org.gradle.launcher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.gradle.api.internal.file.FileCollectionFactory;
import org.gradle.api.logging.LogLevel;
import org.gradle.cli.CommandLineParser;
import org.gradle.cli.ParsedCommandLine;
import org.gradle.initialization.DefaultBuildCancellationToken;
import org.gradle.internal.buildprocess.BuildProcessState;
import org.gradle.internal.classpath.ClassPath;
import org.gradle.internal.instrumentation.agent.AgentStatus;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.service.ServiceRegistryBuilder;
import org.gradle.launcher.bootstrap.EntryPoint;
import org.gradle.launcher.bootstrap.ExecutionListener;
import org.gradle.launcher.cli.converter.BuildLayoutConverter;
import org.gradle.launcher.cli.converter.InitialPropertiesConverter;
import org.gradle.launcher.cli.converter.StartParameterConverter;
import org.gradle.launcher.configuration.BuildLayoutResult;
import org.gradle.launcher.daemon.client.DaemonClientFactory;
import org.gradle.launcher.daemon.client.DaemonStopClient;
import org.gradle.launcher.daemon.configuration.DaemonParameters;
import org.gradle.tooling.internal.protocol.BuildExceptionVersion1;
import org.gradle.tooling.internal.protocol.InternalBuildProgressListener;
import org.gradle.tooling.internal.protocol.InternalLaunchable;
import org.gradle.tooling.internal.protocol.ModelIdentifier;
import org.gradle.tooling.internal.protocol.ProgressListenerVersion1;
import org.gradle.tooling.internal.provider.ConnectionScopeServices;
import org.gradle.tooling.internal.provider.ProviderConnection;
import org.gradle.tooling.internal.provider.connection.BuildLogLevelMixIn;
import org.gradle.tooling.internal.provider.connection.ProviderConnectionParameters;
import org.gradle.tooling.internal.provider.connection.ProviderOperationParameters;
import org.gradle.util.GradleVersion;

/** {@code gradle [option...] [task...]}. */
public class Main extends EntryPoint {
    @Override
    protected void doAction(String[] args, ExecutionListener listener) {
        List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        boolean version = take(arguments, "-v", "--version");
        boolean help = take(arguments, "-?", "-h", "--help");
        boolean stop = take(arguments, "--stop");
        boolean inProcess = take(arguments, "--no-daemon");
        take(arguments, "--daemon");
        if (version) {
            // --version prints only the Gradle and JVM lines here, unlike Gradle's own command
            // line, which also lists the build time, revision, Kotlin, Groovy and Ant versions and
            // the operating system.
            System.out.println("Gradle " + GradleVersion.current().getVersion());
            System.out.println("JVM: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
            return;
        }
        CommandLineParser parser = new CommandLineParser();
        InitialPropertiesConverter initialProperties = new InitialPropertiesConverter();
        BuildLayoutConverter layout = new BuildLayoutConverter();
        initialProperties.configure(parser);
        layout.configure(parser);
        new StartParameterConverter().configure(parser);
        if (help) {
            System.out.println("USAGE: gradle [option...] [task...]");
            System.out.println();
            parser.printUsage(System.out);
            return;
        }
        ParsedCommandLine commandLine = parser.parse(arguments);
        BuildLayoutResult buildLayout = layout.convert(initialProperties.convert(commandLine), commandLine,
            new File(System.getProperty("user.dir")));
        NativeServices.initializeOnClient(buildLayout.getGradleUserHomeDir(), NativeServices.NativeServicesMode.fromSystemProperties());
        BuildProcessState services = new BuildProcessState(inProcess, AgentStatus.disabled(), ClassPath.EMPTY,
            LoggingServiceRegistry.newEmbeddableLogging(), NativeServices.getInstance()) {
            @Override
            protected void addProviders(ServiceRegistryBuilder builder) {
                builder.provider(new ConnectionScopeServices());
            }
        };
        // Left open: closing it would stop the daemons this process started, which outlive it.
        ServiceRegistry registry = services.getServices();
        if (stop) {
            DaemonParameters daemonParameters = new DaemonParameters(buildLayout, registry.get(FileCollectionFactory.class));
            registry.get(DaemonClientFactory.class).createMessageDaemonServices(registry, daemonParameters)
                .get(DaemonStopClient.class).stop();
            return;
        }
        ProviderConnection connection = registry.get(ProviderConnection.class);
        connection.configure(new ConnectionParameters(buildLayout.getGradleUserHomeDir()), GradleVersion.current());
        try {
            connection.run(ModelIdentifier.NULL_MODEL, new DefaultBuildCancellationToken(),
                new OperationParameters(arguments, buildLayout.getGradleUserHomeDir(), inProcess));
        } catch (BuildExceptionVersion1 e) {
            // Gradle has reported the failure in the build output already.
            listener.onFailure(e.getCause() == null ? e : e.getCause());
        }
    }

    private static boolean take(List<String> arguments, String... options) {
        boolean found = false;
        for (String option : options) {
            while (arguments.remove(option)) found = true;
        }
        return found;
    }

    private static final class ConnectionParameters implements ProviderConnectionParameters {
        private final File gradleUserHome;

        ConnectionParameters(File gradleUserHome) {
            this.gradleUserHome = gradleUserHome;
        }

        @Override
        public boolean getVerboseLogging() {
            return false;
        }

        @Override
        public String getConsumerVersion() {
            return GradleVersion.current().getVersion();
        }

        @Override
        public File getGradleUserHomeDir(File defaultValue) {
            return gradleUserHome;
        }
    }

    /** This process's command line, streams and directory as a build request. */
    private static final class OperationParameters implements ProviderOperationParameters {
        private final List<String> arguments;
        private final File gradleUserHome;
        private final boolean inProcess;
        private final long startTime = System.currentTimeMillis();
        private final LogLevel logLevel;

        OperationParameters(List<String> arguments, File gradleUserHome, boolean inProcess) {
            this.arguments = arguments;
            this.gradleUserHome = gradleUserHome;
            this.inProcess = inProcess;
            this.logLevel = new BuildLogLevelMixIn(this).getBuildLogLevel();
        }

        @Override public boolean getVerboseLogging() { return false; }
        @Override public LogLevel getBuildLogLevel() { return logLevel; }
        @Override public InputStream getStandardInput() { return System.in; }
        @Override public File getJavaHome() { return null; }
        @Override public List<String> getJvmArguments() { return null; }
        @Override public Map<String, String> getEnvironmentVariables(Map<String, String> defaultValue) { return defaultValue; }
        @Override public long getStartTime() { return startTime; }
        @Override public File getGradleUserHomeDir() { return gradleUserHome; }
        @Override public File getProjectDir() { return new File(System.getProperty("user.dir")); }
        @Override public Boolean isEmbedded() { return inProcess; }
        /**
         * Colour output is always reported as off here, unlike Gradle's own command line, which
         * colours its console output when it writes to a terminal.
         */
        @Override public Boolean isColorOutput() { return Boolean.FALSE; }
        @Override public OutputStream getStandardOutput() { return System.out; }
        @Override public OutputStream getStandardError() { return System.err; }
        @Override public Integer getDaemonMaxIdleTimeValue() { return null; }
        @Override public TimeUnit getDaemonMaxIdleTimeUnits() { return null; }
        @Override public File getDaemonBaseDir() { return null; }
        // Progress shows in the console output; nothing else listens.
        @Override public ProgressListenerVersion1 getProgressListener() {
            return new ProgressListenerVersion1() {
                @Override public void onOperationStart(String description) { }
                @Override public void onOperationEnd() { }
            };
        }
        @Override public InternalBuildProgressListener getBuildProgressListener() { return null; }
        @Override public List<String> getArguments() { return arguments; }
        // Not null: run tasks, named by the command line (none: the default tasks).
        @Override public List<String> getTasks() { return Collections.emptyList(); }
        @Override public List<InternalLaunchable> getLaunchables() { return null; }
        @Override public List<File> getInjectedPluginClasspath() { return Collections.emptyList(); }
        @Override public Map<String, String> getSystemProperties(Map<String, String> defaultValue) { return defaultValue; }
        @Override public void onStreamedValue(Object value) { }
    }
}
