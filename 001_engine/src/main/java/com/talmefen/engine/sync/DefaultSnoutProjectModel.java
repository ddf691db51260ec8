/*
 * Immutable, serializable pair of a project path and a JSON string. The constructor stores both
 * values as given and the getters return them unchanged. The serialVersionUID is fixed at 1L.
 */
package com.talmefen.engine.sync;

import com.talmefen.engine.sync.model.SnoutProjectModel;

import java.io.Serializable;

/** Serializable implementation of {@link SnoutProjectModel}. */
public final class DefaultSnoutProjectModel implements SnoutProjectModel, Serializable {

    private static final long serialVersionUID = 1L;

    private final String projectPath;
    private final String json;

    public DefaultSnoutProjectModel(String projectPath, String json) {
        this.projectPath = projectPath;
        this.json = json;
    }

    @Override
    public String getProjectPath() {
        return projectPath;
    }

    @Override
    public String getJson() {
        return json;
    }
}
