/*
 * Stands in for Gradle's own DefaultConnection (module gradle-tooling-api-provider), which the
 * installation assembled from dev.gradleplugins:gradle-api lacks. Written from what the Tooling
 * API client loads (META-INF/services/org.gradle.tooling.internal.protocol.ConnectionVersion4 and
 * the protocol interfaces it checks for) and what the runtime offers: every operation is handed
 * to Gradle's ProviderConnection, built by ConnectionScopeServices.
 */
package org.gradle.tooling.internal.provider;

import java.io.File;
import java.util.List;

import org.gradle.initialization.BuildLayoutParameters;
import org.gradle.internal.Cast;
import org.gradle.internal.classpath.ClassPath;
import org.gradle.internal.buildprocess.BuildProcessState;
import org.gradle.internal.instrumentation.agent.AgentStatus;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.service.ServiceRegistryBuilder;
import org.gradle.tooling.internal.adapter.ProtocolToModelAdapter;
import org.gradle.tooling.internal.protocol.BuildExceptionVersion1;
import org.gradle.tooling.internal.protocol.BuildParameters;
import org.gradle.tooling.internal.protocol.BuildResult;
import org.gradle.tooling.internal.protocol.ConfigurableConnection;
import org.gradle.tooling.internal.protocol.ConnectionMetaDataVersion1;
import org.gradle.tooling.internal.protocol.ConnectionParameters;
import org.gradle.tooling.internal.protocol.ConnectionVersion4;
import org.gradle.tooling.internal.protocol.InternalBuildAction;
import org.gradle.tooling.internal.protocol.InternalBuildActionFailureException;
import org.gradle.tooling.internal.protocol.InternalBuildActionVersion2;
import org.gradle.tooling.internal.protocol.InternalBuildCancelledException;
import org.gradle.tooling.internal.protocol.InternalCancellableConnection;
import org.gradle.tooling.internal.protocol.InternalCancellationToken;
import org.gradle.tooling.internal.protocol.InternalInvalidatableVirtualFileSystemConnection;
import org.gradle.tooling.internal.protocol.InternalParameterAcceptingConnection;
import org.gradle.tooling.internal.protocol.InternalPhasedAction;
import org.gradle.tooling.internal.protocol.InternalPhasedActionConnection;
import org.gradle.tooling.internal.protocol.InternalStopWhenIdleConnection;
import org.gradle.tooling.internal.protocol.InternalUnsupportedModelException;
import org.gradle.tooling.internal.protocol.ModelIdentifier;
import org.gradle.tooling.internal.protocol.PhasedActionResultListener;
import org.gradle.tooling.internal.protocol.ShutdownParameters;
import org.gradle.tooling.internal.protocol.StoppableConnection;
import org.gradle.tooling.internal.protocol.exceptions.InternalUnsupportedBuildArgumentException;
import org.gradle.tooling.internal.protocol.test.InternalTestExecutionConnection;
import org.gradle.tooling.internal.protocol.test.InternalTestExecutionRequest;
import org.gradle.tooling.internal.provider.connection.BuildLogLevelMixIn;
import org.gradle.tooling.internal.provider.connection.ProviderBuildResult;
import org.gradle.tooling.internal.provider.connection.ProviderConnectionParameters;
import org.gradle.tooling.internal.provider.connection.ProviderOperationParameters;
import org.gradle.tooling.internal.provider.test.ProviderInternalTestExecutionRequest;
import org.gradle.util.GradleVersion;

/** The provider end of a Tooling API connection, living in the client's JVM. */
public class DefaultConnection implements ConnectionVersion4, ConfigurableConnection, InternalCancellableConnection,
    StoppableConnection, InternalTestExecutionConnection, InternalParameterAcceptingConnection,
    InternalPhasedActionConnection, InternalInvalidatableVirtualFileSystemConnection, InternalStopWhenIdleConnection {

    private ProtocolToModelAdapter adapter;
    private BuildProcessState services;
    private ProviderConnection connection;

    @Override
    public void configure(ConnectionParameters parameters) {
        ProviderConnectionParameters provided = new ProtocolToModelAdapter().adapt(ProviderConnectionParameters.class, parameters);
        File gradleUserHome = provided.getGradleUserHomeDir(null);
        if (gradleUserHome == null) gradleUserHome = new BuildLayoutParameters().getGradleUserHomeDir();
        NativeServices.initializeOnClient(gradleUserHome, NativeServices.NativeServicesMode.fromSystemProperties());
        services = new BuildProcessState(false, AgentStatus.disabled(), ClassPath.EMPTY,
            LoggingServiceRegistry.newEmbeddableLogging(), NativeServices.getInstance()) {
            @Override
            protected void addProviders(ServiceRegistryBuilder builder) {
                builder.provider(new ConnectionScopeServices());
            }
        };
        ServiceRegistry registry = services.getServices();
        adapter = registry.get(ProtocolToModelAdapter.class);
        connection = registry.get(ProviderConnection.class);
        connection.configure(provided, GradleVersion.version(provided.getConsumerVersion()));
    }

    @Override
    public ConnectionMetaDataVersion1 getMetaData() {
        return new DefaultConnectionMetaData();
    }

    /** Stops the daemons this connection started. */
    @Override
    public void shutdown(ShutdownParameters parameters) {
        if (services != null) services.close();
    }

    @Override
    public BuildResult<?> getModel(ModelIdentifier modelIdentifier, InternalCancellationToken cancellationToken,
                                   BuildParameters operationParameters)
        throws BuildExceptionVersion1, InternalUnsupportedModelException, InternalUnsupportedBuildArgumentException,
        InternalBuildCancelledException, IllegalStateException {
        Object result = connection.run(modelIdentifier.getName(), token(cancellationToken), parameters(operationParameters));
        return new ProviderBuildResult<Object>(result);
    }

    @Override
    public <T> BuildResult<T> run(InternalBuildAction<T> action, InternalCancellationToken cancellationToken,
                                  BuildParameters operationParameters)
        throws BuildExceptionVersion1, InternalUnsupportedBuildArgumentException, InternalBuildActionFailureException,
        InternalBuildCancelledException, IllegalStateException {
        Object result = connection.run(action, token(cancellationToken), parameters(operationParameters));
        return new ProviderBuildResult<T>(Cast.<T>uncheckedCast(result));
    }

    @Override
    public <T> BuildResult<T> run(InternalBuildActionVersion2<T> action, InternalCancellationToken cancellationToken,
                                  BuildParameters operationParameters)
        throws BuildExceptionVersion1, InternalUnsupportedBuildArgumentException, InternalBuildActionFailureException,
        InternalBuildCancelledException, IllegalStateException {
        Object result = connection.run(action, token(cancellationToken), parameters(operationParameters));
        return new ProviderBuildResult<T>(Cast.<T>uncheckedCast(result));
    }

    @Override
    public BuildResult<?> run(InternalPhasedAction phasedAction, PhasedActionResultListener listener,
                              InternalCancellationToken cancellationToken, BuildParameters operationParameters)
        throws BuildExceptionVersion1, InternalUnsupportedBuildArgumentException, InternalBuildActionFailureException,
        InternalBuildCancelledException, IllegalStateException {
        Object result = connection.runPhasedAction(phasedAction, listener, token(cancellationToken), parameters(operationParameters));
        return new ProviderBuildResult<Object>(result);
    }

    @Override
    public BuildResult<?> runTests(InternalTestExecutionRequest testExecutionRequest, InternalCancellationToken cancellationToken,
                                   BuildParameters operationParameters) {
        ProviderInternalTestExecutionRequest request = adapter.adapt(ProviderInternalTestExecutionRequest.class, testExecutionRequest);
        Object result = connection.runTests(request, token(cancellationToken), parameters(operationParameters));
        return new ProviderBuildResult<Object>(result);
    }

    @Override
    public void notifyDaemonsAboutChangedPaths(List<String> changedPaths, BuildParameters operationParameters) {
        connection.notifyDaemonsAboutChangedPaths(changedPaths, parameters(operationParameters));
    }

    @Override
    public void stopWhenIdle(BuildParameters operationParameters) {
        connection.stopWhenIdle(parameters(operationParameters));
    }

    private static InternalCancellationTokenAdapter token(InternalCancellationToken cancellationToken) {
        return new InternalCancellationTokenAdapter(cancellationToken);
    }

    /** The client's parameters seen through the provider's interface, the log level derived from them. */
    private ProviderOperationParameters parameters(BuildParameters parameters) {
        return adapter.builder(ProviderOperationParameters.class)
            .mixInTo(ProviderOperationParameters.class, BuildLogLevelMixIn.class)
            .build(parameters);
    }
}
