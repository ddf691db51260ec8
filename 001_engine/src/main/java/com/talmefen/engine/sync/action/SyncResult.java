package com.talmefen.engine.sync.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the sync action hands back. Each project's model is carried as JSON text.
 */
public final class SyncResult implements Serializable {
    /**
     * Sent back over the tooling API, so every field and nested type must stay Serializable.
     */
    private static final long serialVersionUID = 1L;

    public String gradleVersion;
    public String gradleJavaHome;

    public final List<Build> builds = new ArrayList<>();

    public static final class Build implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        /** Absolute root dir of the build. */
        public String rootDir;
        /** "root" | "included" | "buildSrc" */
        public String kind;
        /**
         * One JSON string per project that supplied a model, in the build's project order.
         */
        public final List<String> projectJson = new ArrayList<>();
        /** Per-project fetch failures, as "project path: message". */
        public final List<String> errors = new ArrayList<>();
    }
}
