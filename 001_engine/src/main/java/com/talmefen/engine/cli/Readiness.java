package com.talmefen.engine.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Per-module analysis readiness, reported to the app as {@code snout/readiness}
 * notifications for each module and for the project as a whole. Diagnostics for
 * modules that are still compiling or generating sources are held until they are ready.
 */
final class Readiness {

    /**
     * Stages are declared in order of progress; sendProject relies on that ordinal order to pick
     * the least advanced module.
     */
    enum Stage {
        SYNCING("syncing", 0), GENERATING_SOURCES("generatingSources", 5),
        COMPILING_SCALA("compilingScala", 10), IMPORTING("importing", 80), READY("ready", 100);

        final String wire;
        final int percent;

        Stage(String wire, int percent) {
            this.wire = wire;
            this.percent = percent;
        }
    }

    /** One unit of the readiness bar. {@code shared} modules come from shared source roots. */
    private static final class Module {
        final String id;
        final boolean shared;
        /**
         * A new module starts as importing at 80 percent until a compile, generation or readiness
         * call moves it.
         */
        Stage stage = Stage.IMPORTING;
        int percent = Stage.IMPORTING.percent;
        boolean scala;
        boolean generated;
        long compileStart;    // nanos
        /**
         * A value of zero or less means no expected duration, so the ticker leaves that module's
         * percent at 10.
         */
        long expectedMillis = -1;

        Module(String id, boolean shared) {
            this.id = id;
            this.shared = shared;
        }
    }

    private final Consumer<JsonObject> toApp;
    private final long start = System.nanoTime();
    private final Map<String, Module> modules = new LinkedHashMap<>();

    /**
     * Source roots sorted deepest-first, so {@link #moduleOf} resolves nested roots to
     * the most specific owner.
     */
    private final List<Map.Entry<Path, String>> roots = new ArrayList<>();

    /** Diagnostics deferred until their module is ready, forwarded by {@link #flush}. */
    private final Map<String, JsonObject> held = new LinkedHashMap<>();

    private Stage projectStage = Stage.SYNCING;
    private boolean jdtlsReady;
    private Thread ticker;

    Readiness(Consumer<JsonObject> toApp) {
        this.toApp = toApp;
    }

    synchronized void syncing() {
        projectStage = Stage.SYNCING;
        sendProject();
    }

    /** Rebuild the module list and source roots from the project model. */
    synchronized void model(JsonObject model) {
        modules.clear();
        roots.clear();
        for (JsonElement m : array(model, "modules")) {
            JsonObject module = m.getAsJsonObject();
            String id = string(module, "id");
            if (id == null) {
                continue;
            }
            modules.put(id, new Module(id, false));
            for (JsonElement r : array(module, "sourceRoots")) {
                JsonObject root = r.getAsJsonObject();
                // A root with a null or missing dir, an owner, or a true shared flag is skipped;
                // shared roots are added from sharedSourceRoots below instead.
                if (string(root, "dir") == null || root.has("owner")
                        || root.has("shared") && root.get("shared").getAsBoolean()) {
                    // roots with an owner or marked shared are not this module's own
                    continue;
                }
                roots.add(Map.entry(Path.of(string(root, "dir")).toAbsolutePath().normalize(), id));
            }
        }
        for (JsonElement r : array(model, "sharedSourceRoots")) {
            JsonObject root = r.getAsJsonObject();
            String name = string(root, "name");
            if (name != null && string(root, "dir") != null) {
                // A shared root whose name matches an existing module id reuses that module, so
                // its shared flag stays false.
                modules.computeIfAbsent(name, n -> new Module(n, true));
                roots.add(Map.entry(Path.of(string(root, "dir")).toAbsolutePath().normalize(), name));
            }
        }
        // Sorting by descending name count puts deeper roots first, so a root nested inside
        // another wins in moduleOf; entries at equal depth keep the order they were added in.
        roots.sort(Comparator.comparingInt(e -> -e.getKey().getNameCount()));

        for (Module m : modules.values()) {
            // A model that arrives after jdtls has finished makes every module ready at once,
            // discarding any compiling or generating stage.
            m.stage = jdtlsReady ? Stage.READY : Stage.IMPORTING;
            m.percent = m.stage.percent;
            send(m);
        }
        // Diagnostics held for modules that are now ready, or that left the model, are forwarded.
        flush();
        sendProject();
    }

    synchronized void compiling(Collection<String> ids, long expectedMillis) {
        for (String id : ids) {
            Module m = module(id);
            m.scala = true;
            // A repeat compile call for a module already compiling keeps its original start time
            // and expected duration, so its progress is not reset.
            if (m.stage == Stage.COMPILING_SCALA) {
                continue;
            }
            m.stage = Stage.COMPILING_SCALA;
            m.percent = Stage.COMPILING_SCALA.percent;
            m.compileStart = System.nanoTime();
            m.expectedMillis = expectedMillis;
            send(m);
        }
        sendProject();
        startTicker();
    }

    synchronized void generating(Collection<String> ids) {
        for (String id : ids) {
            Module m = module(id);
            m.generated = true;
            if (m.stage != Stage.GENERATING_SOURCES) {
                m.stage = Stage.GENERATING_SOURCES;
                m.percent = Stage.GENERATING_SOURCES.percent;
                send(m);
            }
        }
        sendProject();
    }

    /** The compile finished; the modules go back to importing until they are reported ready. */
    synchronized void compiled(Collection<String> ids) {
        for (String id : ids) {
            Module m = module(id);
            // Only a module that did not generate sources is marked as Scala here, so generated
            // modules stay tied to the generated flag when diagnostics are held.
            m.scala |= !m.generated;
            if (m.stage != Stage.IMPORTING) {
                m.stage = Stage.IMPORTING;
                m.percent = Stage.IMPORTING.percent;
                send(m);
            }
        }
        sendProject();
    }

    /** These modules are ready; held diagnostics they no longer block are forwarded. */
    synchronized void ready(Collection<String> ids) {
        for (String id : ids) {
            Module m = module(id);
            if (m.stage == Stage.READY) {
                continue;
            }
            m.stage = Stage.READY;
            m.percent = Stage.READY.percent;
            send(m);
        }
        // Flush runs even when no module changed, which also releases holds for files whose module
        // vanished from the model.
        flush();
        sendProject();
    }

    /** jdtls finished importing; modules without Scala or generated sources become ready. */
    synchronized void jdtlsReady() {
        jdtlsReady = true;
        List<String> ready = new ArrayList<>();
        for (Module m : modules.values()) {
            // Modules still compiling, generating, or flagged scala or generated wait for their
            // own ready call.
            if (m.stage == Stage.IMPORTING && !m.scala && !m.generated) {
                ready.add(m.id);
            }
        }
        ready(ready);
    }

    synchronized boolean isJdtlsReady() {
        return jdtlsReady;
    }

    synchronized boolean allReady() {
        return jdtlsReady && modules.values().stream().allMatch(m -> m.stage == Stage.READY);
    }

    /** The module whose source root contains the file, or null (also for a root itself). */
    synchronized String moduleOf(Path file) {
        Path f = file.toAbsolutePath().normalize();
        for (Map.Entry<Path, String> e : roots) {
            if (f.startsWith(e.getKey())) {
                // A path equal to a root is the root directory itself, not a file in it, so it
                // maps to no module.
                return e.getKey().equals(f) ? null : e.getValue();
            }
        }
        return null;
    }

    /**
     * Filter one diagnostic. A file in a module with Scala or generated sources that is
     * not ready yet is held until the module becomes ready.
     *
     * @return the notification to forward, or null while it is held
     */
    synchronized JsonObject diagnostics(JsonObject message) {
        JsonObject params = message.getAsJsonObject("params");
        String uri = string(params, "uri");
        Path file = path(uri);
        String id = file == null ? null : moduleOf(file);
        Module m = id == null ? null : modules.get(id);
        // Diagnostics pass straight through for files outside any root, for modules with neither
        // Scala nor generated sources, and for ready modules.
        if (m == null || (!m.scala && !m.generated) || m.stage == Stage.READY) {
            held.remove(uri);   // a previous hold for this file is superseded
            return message;
        }
        // Only the latest diagnostic per URI is kept, since each one replaces the file's previous
        // diagnostics.
        held.put(uri, message);
        return null;
    }

    private void flush() {
        // forward held diagnostics whose module is ready or no longer known
        for (Iterator<Map.Entry<String, JsonObject>> it = held.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonObject> e = it.next();
            Path file = path(e.getKey());
            String id = file == null ? null : moduleOf(file);
            Module m = id == null ? null : modules.get(id);
            // A module that is not ready keeps its hold; a file that no longer resolves to a known
            // module is forwarded.
            if (m != null && m.stage != Stage.READY) {
                continue; // still converging — keep holding
            }
            toApp.accept(e.getValue());
            it.remove();
        }
    }

    private Module module(String id) {
        return modules.computeIfAbsent(id, i -> new Module(i, false));
    }

    /**
     * Once a second, advances compiling modules toward their expected compile time.
     * The advance is capped at 65 points, so a compiling module stays below importing.
     */
    private void startTicker() {
        // At most one ticker runs; it clears this field itself once no module is compiling.
        if (ticker != null) {
            return;
        }
        ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    // The lock is taken only after the sleep, so the ticker never blocks other
                    // calls while it waits.
                    synchronized (this) {
                        boolean any = false;
                        for (Module m : modules.values()) {
                            if (m.stage != Stage.COMPILING_SCALA) {
                                continue;
                            }
                            any = true;
                            if (m.expectedMillis <= 0) {
                                continue;
                            }
                            long elapsed = (System.nanoTime() - m.compileStart) / 1_000_000;
                            int p = Stage.COMPILING_SCALA.percent
                                    + (int) Math.min(65, 65 * elapsed / m.expectedMillis);
                            if (p != m.percent) {
                                m.percent = p;
                                send(m);
                            }
                        }
                        // When no module is compiling the ticker stops; a later compiling call
                        // starts a new one.
                        if (!any) {
                            ticker = null;
                            sendProject();
                            return;
                        }
                        sendProject();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "snout-readiness");
        ticker.setDaemon(true);
        ticker.start();
    }

    private void send(Module m) {
        JsonObject p = new JsonObject();
        p.addProperty("module", m.id);
        p.addProperty("stage", m.stage.wire);
        p.addProperty("percent", m.percent);
        if (m.shared) {
            p.addProperty("shared", true);
        }
        p.addProperty("millis", (System.nanoTime() - start) / 1_000_000);
        toApp.accept(Rpc.notification("snout/readiness", p));
    }

    private int lastProjectPercent = -1;
    private String lastProjectStage;

    /** Aggregate the project bar from the modules rather than holding it separately. */
    private void sendProject() {
        // the stage is the least advanced module's, the percent the modules' average
        Stage stage = projectStage;
        int percent = 0;
        int ready = 0;
        // With no modules the project keeps its own stage, or becomes ready at 100 once jdtls is
        // done.
        if (!modules.isEmpty()) {
            stage = Stage.READY;
            int sum = 0;
            for (Module m : modules.values()) {
                if (m.stage.ordinal() < stage.ordinal()) {
                    stage = m.stage;
                }
                sum += m.percent;
                ready += m.stage == Stage.READY ? 1 : 0;
            }
            // Integer average; for example 100, 80 and 10 give 190/3 = 63.
            percent = sum / modules.size();
        } else if (jdtlsReady) {
            stage = Stage.READY;
            percent = Stage.READY.percent;
        }
        // Unchanged stage and percent are not resent, which also keeps the once-a-second ticker
        // from repeating itself.
        if (stage.wire.equals(lastProjectStage) && percent == lastProjectPercent) {
            return; // only report changes
        }
        lastProjectStage = stage.wire;
        lastProjectPercent = percent;

        JsonObject p = new JsonObject();
        p.add("module", JsonNull.INSTANCE);
        p.addProperty("stage", stage.wire);
        p.addProperty("percent", percent);
        p.addProperty("modules", modules.size());
        p.addProperty("ready", ready);
        p.addProperty("millis", (System.nanoTime() - start) / 1_000_000);
        toApp.accept(Rpc.notification("snout/readiness", p));
    }

    /** The current per-module state and the last reported project stage and percent. */
    synchronized JsonObject snapshot() {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        for (Module m : modules.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("module", m.id);
            o.addProperty("stage", m.stage.wire);
            o.addProperty("percent", m.percent);
            if (m.shared) {
                o.addProperty("shared", true);
            }
            list.add(o);
        }
        out.addProperty("stage", lastProjectStage == null ? projectStage.wire : lastProjectStage);
        // Before any project report lastProjectPercent is -1, so this reports 0.
        out.addProperty("percent", Math.max(0, lastProjectPercent));
        out.add("modules", list);
        return out;
    }

    /** Accepts a {@code file:} URI or a plain path; null if it cannot be parsed. */
    static Path path(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            // A file: string is read as a URI and anything else as a plain path; malformed input
            // of either kind yields null rather than an exception.
            return uri.startsWith("file:") ? Path.of(URI.create(uri)) : Path.of(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Which modules a set of files belongs to, resolved by source root. */
    synchronized Set<String> modulesOf(Collection<Path> files) {
        Set<String> out = new LinkedHashSet<>();
        for (Path f : files) {
            String m = moduleOf(f);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        // A missing key or a JSON null both become null.
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
}
