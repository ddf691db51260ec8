package com.talmefen.engine.sync;

import com.talmefen.engine.sync.model.SnoutProjectModel;

import javax.inject.Inject;

import org.gradle.api.Plugin;
import org.gradle.api.invocation.Gradle;
import org.gradle.tooling.provider.model.ToolingModelBuilderRegistry;
import org.gradle.tooling.provider.model.UnknownModelException;

/**
 * Registers the {@link ProjectModelBuilder} against the tooling-model registry
 * obtained via constructor injection.
 *
 * Applying the plugin always installs {@link ScriptTracker}. Registration is
 * skipped when a builder for {@link SnoutProjectModel} is already registered.
 */
public class SnoutSyncPlugin implements Plugin<Gradle> {

    private final ToolingModelBuilderRegistry registry;

    @Inject
    public SnoutSyncPlugin(ToolingModelBuilderRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void apply(Gradle gradle) {
        // First thing, so the listener sees the whole configure phase of this
        // invocation.
        ScriptTracker.install(gradle);

        // Applying the plugin more than once in an invocation registers only one builder, while
        // the tracker is still reinstalled each time.
        if (!isRegistered(registry)) {
            registry.register(new ProjectModelBuilder());
        }
    }

    /** getBuilder throws UnknownModelException when no builder handles the model. */
    private static boolean isRegistered(ToolingModelBuilderRegistry registry) {
        try {
            // Only the exception matters; the returned builder is unused.
            registry.getBuilder(SnoutProjectModel.class.getName());
            return true;
        } catch (UnknownModelException notYet) {
            return false;
        }
    }
}
