package com.talmefen.engine.sync.model;

/**
 * Per-project payload for the sync, fetched through the tooling API.
 */
public interface SnoutProjectModel {
    /**
     * Gradle path of the project the model belongs to.
     */
    String getProjectPath();

    /** The project's model, as JSON text. */
    String getJson();
}
