package com.talmefen.engine.cli;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.apache.maven.settings.Mirror;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.DefaultSettingsBuilderFactory;
import org.apache.maven.settings.building.DefaultSettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.eclipse.aether.util.repository.DefaultAuthenticationSelector;
import org.eclipse.aether.util.repository.DefaultMirrorSelector;
import org.eclipse.aether.util.repository.DefaultProxySelector;

/**
 * Everything bearing on how the build resolves artifacts, gathered the way mvn gathers it: the
 * user's and the global settings, the local repository, and the properties that the environment
 * and {@code MAVEN_OPTS} define.
 *
 * <p>The settings are read with Maven's own settings builder, so precedence, interpolation and
 * active profiles come out as they do for mvn. The environment variables travel as
 * {@code env.*} properties, so that {@code ${env.JAVA_HOME}} in a settings file resolves, and the
 * {@code -Dkey=value} definitions in {@code MAVEN_OPTS} stand in for the command line.
 */
final class MavenEnv {

    /**
     * The local user's `.m2` directory
     */
    final Path m2;
    /**
     * The effective settings, read with Maven's own settings builder
     */
    final Settings settings;
    /**
     * The active local repository
     */
    final Path localRepository;
    /**
     * True when the caller asked for it or the settings set offline.
     */
    final boolean offline;

    private MavenEnv(Path m2, Settings settings, Path localRepository, boolean offline) {
        this.m2 = m2;
        this.settings = settings;
        this.localRepository = localRepository;
        this.offline = offline;
    }

    /**
     * Reads the settings and finds the local repository.
     *
     * @param offline whether to work offline; the settings can ask for it too
     */
    static MavenEnv load(boolean offline) {
        Path m2 = userHome().resolve(".m2");
        Settings settings = readSettings(m2.resolve("settings.xml"));
        // maven.repo.local wins over the settings, which win over the default location.
        var repo = property("maven.repo.local");
        // A blank maven.repo.local or settings value counts as unset.
        Path local = repo != null && !repo.isBlank()
                ? Path.of(repo)
                : settings.getLocalRepository() != null && !settings.getLocalRepository().isBlank()
                ? Path.of(settings.getLocalRepository().replace("${user.home}", userHome().toString()))
                : m2.resolve("repository");
        // A relative location resolves against the working directory.
        return new MavenEnv(m2, settings, local.toAbsolutePath().normalize(),
                offline || settings.isOffline());
    }

    /**
     * The user's home: {@code user.home} from {@code MAVEN_OPTS}, then {@code HOME}, then the
     * JVM's own.
     */
    static Path userHome() {
        String fromOpts = optsProperty("user.home");
        if (fromOpts != null && !fromOpts.isBlank()) {
            return Path.of(fromOpts);
        }
        String home = System.getenv("HOME");
        if (home != null && !home.isBlank()) {
            return Path.of(home);
        }
        return Path.of(System.getProperty("user.home"));
    }

    /**
     * A system property, or failing that one defined in `MAVEN_OPTS`.
     */
    static String property(String name) {
        var value = System.getProperty(name);
        // A system property that is set, even to an empty string, hides MAVEN_OPTS.
        return value != null ? value : optsProperty(name);
    }

    /**
     * Reads a `-D` property off `MAVEN_OPTS`; the last definition wins.
     */
    static String optsProperty(String name) {
        String opts = System.getenv("MAVEN_OPTS");
        if (opts == null) {
            return null;
        }
        String found = null;
        // Tokens are split on whitespace, so a value ends at the first space, quotes or not.
        for (String token : opts.trim().split("\\s+")) {
            if (token.startsWith("-D" + name + "=")) {
                // Skips "-D", the name and "=". For name user.home and token "-Duser.home=/h", 9 +
                // 3 = 12 leaves "/h".
                found = unquote(token.substring(name.length() + 3));
            }
        }
        return found;
    }
    
    private static String unquote(String s) {
        // Strips one pair of quotes only when both ends match. A lone quote character (length 1)
        // is kept as it is.
        return s.length() >= 2
                && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))
                ? s.substring(1, s.length() - 1) : s;
    }

    private static Settings readSettings(Path user) {
        var req = new DefaultSettingsBuildingRequest();
        // Without a user settings file only the global settings, if any, and the defaults apply.
        if (Files.isRegularFile(user)) {
            req.setUserSettingsFile(user.toFile());
        }
        String mavenHome = System.getenv("MAVEN_HOME");
        if (mavenHome != null && Files.isRegularFile(Path.of(mavenHome, "conf", "settings.xml"))) {
            req.setGlobalSettingsFile(Path.of(mavenHome, "conf", "settings.xml").toFile());
        }
        var system = new Properties();
        system.putAll(System.getProperties());
        // So that `${env.X}` in the settings resolves.
        system.putAll(System.getenv().entrySet().stream()
                .collect(Collectors.toMap(e -> "env." + e.getKey(), Map.Entry::getValue)));
        // Set last, so the settings see the same home as userHome(), whatever the JVM's own
        // property says.
        system.setProperty("user.home", userHome().toString());
        req.setSystemProperties(system);
        try {
            return new DefaultSettingsBuilderFactory().newInstance().build(req).getEffectiveSettings();
        } catch (SettingsBuildingException e) {
            // When the settings cannot be built, nothing from them applies: no mirrors, proxies,
            // servers or offline flag, and the default local repository.
            return new Settings();
        }
    }

    /**
     * The properties with which these settings were read, as the session has to see them.
     */
    Properties systemProperties() {
        var system = new Properties();
        system.putAll(System.getProperties());
        // The same properties readSettings used, so the session interpolates as the settings were
        // read.
        System.getenv().forEach((k, v) -> system.setProperty("env." + k, v));
        system.setProperty("user.home", userHome().toString());
        return system;
    }

    private static volatile RepositorySystem system;

    /**
     * The resolver, created once and shared.
     */
    static RepositorySystem system() {
        // Double-checked locking on a volatile field: one resolver per JVM, created by whichever
        // thread gets here first.
        var s = system;
        if (s == null) {
            synchronized (MavenEnv.class) {
                if (system == null) {
                    system = new RepositorySystemSupplier().get();
                }
                s = system;
            }
        }
        return s;
    }

    /**
     * A session reading these settings the way a build reads them: offline when they are, the local
     * repository where they put it, and their mirrors, proxies and server credentials.
     *
     * <p>{@code userProperties} reach the evaluation context the way {@code -D} does, and they take
     * precedence over everything seen here.
     */
    DefaultRepositorySystemSession session(Properties userProperties) {
        var session = MavenRepositorySystemUtils.newSession();
        var system = systemProperties();
        session.setSystemProperties(system);
        session.setUserProperties(userProperties);
        Map<String, Object> config = new LinkedHashMap<>();
        system.stringPropertyNames().forEach(k -> config.put(k, system.getProperty(k)));
        // Put after the system properties, so a user property replaces a system one of the same
        // name.
        userProperties.stringPropertyNames().forEach(k -> config.put(k, userProperties.getProperty(k)));
        // Put last, so it holds whatever the properties say.
        config.put("aether.dependencyManager.verbose", "true");
        session.setConfigProperties(config);
        session.setOffline(offline);
        session.setLocalRepositoryManager(system().newLocalRepositoryManager(session,
                new LocalRepository(localRepository.toFile())));

        var mirrors = new DefaultMirrorSelector();
        for (Mirror m : settings.getMirrors()) {
            // Each mirror is added as not being a repository manager.
            mirrors.add(m.getId(), m.getUrl(), m.getLayout(), false,
                    m.isBlocked(), m.getMirrorOf(), m.getMirrorOfLayouts());
        }
        session.setMirrorSelector(mirrors);

        var proxies = new DefaultProxySelector();
        for (Proxy p : settings.getProxies()) {
            // Proxies the settings mark inactive are left out.
            if (!p.isActive()) {
                continue;
            }
            var auth = new AuthenticationBuilder();
            // A password is only passed along with a username.
            if (p.getUsername() != null) {
                auth.addUsername(p.getUsername()).addPassword(p.getPassword());
            }
            proxies.add(new org.eclipse.aether.repository.Proxy(p.getProtocol(), p.getHost(),
                    p.getPort(), auth.build()), p.getNonProxyHosts());
        }
        session.setProxySelector(proxies);

        var auths = new DefaultAuthenticationSelector();
        for (Server s : settings.getServers()) {
            var auth = new AuthenticationBuilder();
            if (s.getUsername() != null) {
                auth.addUsername(s.getUsername()).addPassword(s.getPassword());
            }
            if (s.getPrivateKey() != null) {
                auth.addPrivateKey(s.getPrivateKey(), s.getPassphrase());
            }
            // Selected by server id, which a repository's id has to match.
            auths.add(s.getId(), auth.build());
        }
        session.setAuthenticationSelector(auths);
        return session;
    }

    /**
     * The profiles that the settings have activated.
     */
    List<String> activeSettingsProfiles() {
        // A copy, so callers can change the list without touching the settings.
        return new ArrayList<>(settings.getActiveProfiles());
    }

    /**
     * @return the user's settings.xml, or null when there is none
     */
    File userSettingsFile() {
        Path f = m2.resolve("settings.xml");
        return Files.isRegularFile(f) ? f.toFile() : null;
    }
}
