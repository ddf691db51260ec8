/*
 * Collects Spring facts for the open Java projects of the Eclipse workspace and turns them into
 * answers about beans, endpoints, injections, profiles and properties for a language server. A
 * full scan builds one ProjectState per project. For Spring projects it parses the source units
 * whose text carries a Spring marker, reads annotated types from binary class folders and parses
 * units in mapper-scanned packages, then hands all facts, library beans and profile filters to
 * Resolver. The bean, endpoint, injection and profile queries read Resolver's result. Incremental
 * updates replace the facts of changed files, resolve again and report only the diagnostics that
 * differ from those last published. XML bean files and jar metadata are cached and checked against
 * file modification times.
 */
package com.talmefen.engine.spring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmefen.engine.jdtls.ImportPlan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IOrdinaryClassFile;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.ls.core.internal.JDTUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.ResourceUtils;

/**
 * Owns the Spring scan of the workspace: sources, binary class folders,
 * library auto-configuration, XML bean files and resource configuration.
 * A file whose text matches no Spring marker is not parsed; only its
 * property reads are collected.
 */
final class SpringWorkspace {

    /**
     * The single instance, since the constructor is private. Most entry points are synchronized on
     * it, so scans, updates and queries do not interleave.
     */
    static final SpringWorkspace INSTANCE = new SpringWorkspace();

    /** Annotations whose appearance makes a unit worth the compiler. */
    private static final Pattern RELEVANT = Pattern.compile(
            "@(?:Component|Service|Repository|Controller|RestController|Configuration|Bean|" +
            "Autowired|Inject|Value|Resource|RequestMapping|[A-Z]\\w*Mapping|ConfigurationProperties\\w*|" +
            "SpringBootApplication|EnableAutoConfiguration|ComponentScans?|Import|ImportResource|" +
            "Mapper|MapperScan|Named|Primary|Qualifier|ConditionalOn\\w*|Enable\\w+|AutoConfiguration|" +
            // Common custom stereotypes are named after what they stand for.
            "\\w*(?:Controller|Service|Component|Configuration|Repository|Application|Advice|Endpoint))\\b" +
            // Interfaces extending a repository type carry no annotation of
            // their own.
            "|\\bextends\\s+[\\w.<>, ]*Repository\\b" +
            // Annotation definitions, which may be custom stereotypes.
            "|@interface\\b");

    /** Keys read in code. */
    private static final Pattern GET_PROPERTY =
            Pattern.compile("\\b(?:getProperty|getRequiredProperty|containsProperty)\\(\\s*\"([^\"]+)\"");

    /** Scala keeps its signature in annotations that name no bean. */
    private static final Set<String> SCALA_ANNOTATIONS = Set.of(
            "scala.reflect.ScalaSignature", "scala.reflect.ScalaLongSignature",
            "scala.reflect.ScalaSignature$", "ScalaSignature", "ScalaLongSignature");

    /**
     * Fully qualified stereotype names. libraryComponent compares a binary type's own annotation
     * names against this set, so an annotation that merely carries one of these as a
     * meta-annotation does not match.
     */
    private static final Set<String> STEREOTYPES = Set.of(
            "org.springframework.stereotype.Component",
            "org.springframework.stereotype.Service",
            "org.springframework.stereotype.Repository",
            "org.springframework.stereotype.Controller",
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.context.annotation.Configuration",
            "org.springframework.boot.autoconfigure.AutoConfiguration",
            "org.springframework.web.bind.annotation.ControllerAdvice",
            "org.springframework.web.bind.annotation.RestControllerAdvice");

    /** All scan output for one Java project. */
    static final class ProjectState {
        /**
         * Project element name, also the key in projects and the name looked up in the resolver's
         * contexts.
         */
        String name;
        /**
         * JDT handle used for type lookup, for reading classpaths and as the parser's project.
         */
        IJavaProject java;
        /**
         * Entry of the import model with the same project name, or null when there is no model or
         * it lacks this project. resourceDirs returns nothing for a project without one, and
         * projectForFile passes it over.
         */
        ImportPlan.Project spec;
        /**
         * True when Component or Bean resolves on this project's classpath. Only such projects get
         * their sources and binaries scanned, library beans computed and a profile filter.
         */
        boolean spring;
        /**
         * Names of projects on the raw classpath, each taken from the last segment of a project
         * entry's path. closure, topContexts and the resolver input use them.
         */
        final List<String> dependencies = new ArrayList<>();
        /** Source facts per compilation unit, keyed by handle identifier. */
        final Map<String, Facts> units = new LinkedHashMap<>();
        /**
         * Same keys as units, mapped to the file's URI. It is kept in step with units so that
         * updateUnit and inlayHints can find a file's facts by its normalized path.
         */
        final Map<String, String> unitUris = new HashMap<>();
        /** Facts from binary class folders. */
        Facts binary = new Facts();
        /** Binary class folders on the classpath. */
        final List<IPackageFragmentRoot> bridgeRoots = new ArrayList<>();
        /** Library beans, computed once per project. */
        List<Facts.BeanDef> library;
        /** Uses of the custom stereotypes declared in source, or null when there are none. */
        Pattern custom;
    }

    /**
     * Shared by source and binary position lookups. clearScala is called at each full scan and
     * before binaries are rescanned, and forget drops one changed file.
     */
    private final Locations locations = new Locations();
    /**
     * Insertion order follows the workspace's enumeration of projects. That order decides the
     * fallback in projectForFile and the order of resolver inputs.
     */
    private final Map<String, ProjectState> projects = new LinkedHashMap<>();
    /** XML file path -> {timestamp, facts}. */
    private final Map<String, Object[]> xmlCache = new HashMap<>();
    /** Classpath and import key -> library beans. */
    private final Map<String, List<Facts.BeanDef>> libraryCache = new HashMap<>();
    /** Jar key -> {timestamp, metadata}. */
    private final Map<String, Object[]> jarMetadata = new HashMap<>();
    /**
     * Key is "project|type". A null value is cached as well and marks a type that is not an enum,
     * so it is not looked up again.
     */
    private final Map<String, List<String>> enumCache = new HashMap<>();
    /**
     * Latest resolver output. It is null until the first resolve, which is why beansOf and summary
     * check it.
     */
    private Resolver.Result result;
    /**
     * Diagnostics by URI as last sent to the client. changedDiagnostics compares against this map
     * and then replaces it.
     */
    private Map<String, JsonArray> published = new HashMap<>();
    /**
     * Set only after a full scan has resolved. Until then update falls back to a full scan and
     * ensureScanned starts one.
     */
    private boolean scanned;
    /**
     * Keeps units and scanMillis of the last full scan so that summary can report them later.
     */
    private final JsonObject stats = new JsonObject();
    /**
     * One of "any", "config" or "chosen". setProfiles maps any other value to "any", and "any"
     * means no profile filtering.
     */
    private String profileMode = "any";
    /**
     * Profile names used only in "chosen" mode.
     */
    private List<String> chosenProfiles = List.of();

    private SpringWorkspace() {
    }

    /** Scan the whole workspace. Returns all diagnostics and a summary. */
    synchronized JsonObject scan(IProgressMonitor monitor) throws Exception {
        // Start time for scanMillis, which excludes resolution, and for millis, which includes it.
        long start = System.currentTimeMillis();
        // Project states, library beans and enum lookups are rebuilt from scratch. The XML and jar
        // caches are kept because their entries are checked against file modification times.
        projects.clear();
        libraryCache.clear();
        enumCache.clear();
        locations.clearScala();
        // Import-model entries keyed by project name. The map is empty when no model is
        // configured.
        Map<String, ImportPlan.Project> specs = specs();

        // Every open Java project gets a state, Spring or not, so non-Spring projects still appear
        // in dependency closures and in the resolver input.
        for (IJavaProject java : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()) {
            if (!java.getProject().isOpen()) {
                continue;
            }
            ProjectState p = new ProjectState();
            p.name = java.getElementName();
            p.java = java;
            p.spec = specs.get(p.name);
            // A project counts as Spring when the core annotation types resolve on its classpath,
            // whether or not its own code uses them.
            p.spring = java.findType("org.springframework.stereotype.Component") != null
                    || java.findType("org.springframework.context.annotation.Bean") != null;
            // Only project entries of the raw classpath become dependencies. Libraries and
            // containers are handled separately in scanBinaries and library.
            for (IClasspathEntry entry : java.getRawClasspath()) {
                if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
                    p.dependencies.add(entry.getPath().lastSegment());
                }
            }
            projects.put(p.name, p);
        }

        // Counts units handed to the parser: source candidates plus units in mapper packages.
        // Files that yield only property reads are not counted.
        int units = 0;
        for (ProjectState p : projects.values()) {
            if (!p.spring) {
                continue;
            }
            units += scanSources(p, monitor);
            scanBinaries(p, monitor);
        }
        // Runs only after every project's sources and binaries are scanned, because a mapper scan
        // declared in one project may name packages of another.
        units += scanMapperPackages(monitor);
        long scanMillis = System.currentTimeMillis() - start;
        // Resolution needs the facts of all projects, so it comes after all scanning. scanMillis
        // above was taken before it.
        resolve();
        scanned = true;
        // The whole diagnostic map is published here. Later updates report only differences
        // against this copy.
        published = new HashMap<>(result.diagnostics);

        stats.addProperty("units", units);
        stats.addProperty("scanMillis", scanMillis);
        stats.addProperty("millis", System.currentTimeMillis() - start);
        JsonObject out = new JsonObject();
        out.add("diagnostics", toJson(published));
        out.add("stats", summary());
        JavaLanguageServerPlugin.logInfo("TalmeFen Spring: scanned " + units + " compilation unit(s) in "
                + scanMillis + " ms, " + summary());
        return out;
    }

    /**
     * Reads the import model named by the snout.model system property. Without the property or the
     * file the map is empty. A read failure is logged, and the map is returned as far as it was
     * filled.
     */
    private static Map<String, ImportPlan.Project> specs() {
        Map<String, ImportPlan.Project> out = new HashMap<>();
        String model = System.getProperty("snout.model");
        if (model == null || !Files.isRegularFile(Path.of(model))) {
            return out;
        }
        try {
            for (ImportPlan.Project p : ImportPlan.read(Path.of(model)).projects) {
                out.put(p.name, p);
            }
        } catch (IOException | RuntimeException e) {
            JavaLanguageServerPlugin.logException("TalmeFen Spring: cannot read the model", e);
        }
        return out;
    }

    /**
     * Starts a full scan while none has completed. Because scan sets scanned only after
     * resolution, a scan that throws leaves it false and the next call tries again.
     */
    void ensureScanned(IProgressMonitor monitor) throws Exception {
        if (!scanned) {
            scan(monitor);
        }
    }

    /**
     * Works in two passes over all non-test source units. The first pass reads each text once and
     * collects custom stereotype names, and the second picks candidates by RELEVANT or by those
     * names. Candidates are parsed with bindings, while the other files contribute only their
     * getProperty-style key reads. Returns the number of candidates.
     */
    private int scanSources(ProjectState p, IProgressMonitor monitor) throws JavaModelException {
        // Cleared first, so facts of files that disappeared since the last scan are dropped.
        p.units.clear();
        p.unitUris.clear();
        List<ICompilationUnit> all = new ArrayList<>();
        for (IPackageFragmentRoot root : p.java.getPackageFragmentRoots()) {
            if (root.getKind() != IPackageFragmentRoot.K_SOURCE || isTest(root)) {
                continue;
            }
            for (IJavaElement child : root.getChildren()) {
                if (child instanceof IPackageFragment pkg) {
                    all.addAll(List.of(pkg.getCompilationUnits()));
                }
            }
        }
        // An annotation type that itself carries a Spring marker is a custom
        // stereotype; files using it must be parsed too.
        Set<String> custom = new HashSet<>();
        // Texts are kept so that the second pass and parse reuse them instead of reading each
        // source again.
        Map<ICompilationUnit, String> texts = new HashMap<>();
        for (ICompilationUnit cu : all) {
            String text = source(cu);
            texts.put(cu, text);
            // "@interface" is removed before matching because RELEVANT also matches it. Only
            // another marker in the file makes its annotation types stereotypes. For example, a
            // file containing "@Service public @interface Audited" adds Audited, and the pattern
            // built below becomes "@(?:Audited)\b". Every @interface name in such a file is added.
            if (text.contains("@interface") && RELEVANT.matcher(text.replace("@interface", "")).find()) {
                Matcher m = Pattern.compile("@interface\\s+(\\w+)").matcher(text);
                while (m.find()) {
                    custom.add(m.group(1));
                }
            }
        }
        // null when no custom stereotype was found, so later matching can skip this check.
        Pattern customPattern = custom.isEmpty() ? null
                : Pattern.compile("@(?:" + String.join("|", custom) + ")\\b");
        // Stored on the project so that updateUnit picks a single changed file by the same rule.
        p.custom = customPattern;

        List<ICompilationUnit> candidates = new ArrayList<>();
        for (ICompilationUnit cu : all) {
            String text = texts.get(cu);
            if (RELEVANT.matcher(text).find()
                    || (customPattern != null && customPattern.matcher(text).find())) {
                candidates.add(cu);
                continue;
            }
            // Not parsed, but its property reads are still recorded.
            Facts keys = new Facts();
            propertyCalls(text, JDTUtils.toURI(cu), keys);
            // Only files with at least one key read are stored, so units never holds an empty
            // entry for a plain file.
            if (!keys.isEmpty()) {
                p.units.put(cu.getHandleIdentifier(), keys);
                p.unitUris.put(cu.getHandleIdentifier(), JDTUtils.toURI(cu));
            }
        }

        parse(p, candidates, texts, monitor);
        return candidates.size();
    }

    /**
     * Test roots are recognised by the test flag of their raw classpath entry. A model error
     * counts as not test.
     */
    private static boolean isTest(IPackageFragmentRoot root) {
        try {
            IClasspathEntry entry = root.getRawClasspathEntry();
            return entry != null && entry.isTest();
        } catch (JavaModelException e) {
            return false;
        }
    }

    /**
     * A missing buffer or a model error gives "", which matches no pattern, so such a unit is
     * skipped without error.
     */
    private static String source(ICompilationUnit cu) {
        try {
            String s = cu.getSource();
            return s == null ? "" : s;
        } catch (JavaModelException e) {
            return "";
        }
    }

    /**
     * Parses units in batches with bindings resolved and method bodies skipped. Each AST goes to
     * scanUnit, and the facts are stored under the unit's handle identifier. texts may be null,
     * and a unit with no stored text is read again. A failure in one unit is logged, its previous
     * entry stays as it was, and the rest of the batch continues.
     */
    private void parse(ProjectState p, List<ICompilationUnit> units, Map<ICompilationUnit, String> texts,
                       IProgressMonitor monitor) {
        // An empty list returns before a parser is created.
        if (units.isEmpty()) {
            return;
        }
        org.eclipse.jdt.core.dom.ASTParser parser =
                org.eclipse.jdt.core.dom.ASTParser.newParser(org.eclipse.jdt.core.dom.AST.getJLSLatest());
        parser.setProject(p.java);
        parser.setResolveBindings(true);
        parser.setBindingsRecovery(true);
        parser.setIgnoreMethodBodies(true);
        parser.setKind(org.eclipse.jdt.core.dom.ASTParser.K_COMPILATION_UNIT);
        // Batches of 300. For example, 650 units give batches 0 to 299, 300 to 599 and 600 to 649.
        for (int from = 0; from < units.size(); from += 300) {
            List<ICompilationUnit> batch = units.subList(from, Math.min(units.size(), from + 300));
            // ASTParser resets its settings after each create call, so project, binding
            // resolution, recovery and body skipping are set again for every batch.
            parser.setProject(p.java);
            parser.setResolveBindings(true);
            parser.setBindingsRecovery(true);
            parser.setIgnoreMethodBodies(true);
            // No binding keys are requested. The requestor receives one AST per unit in the batch.
            parser.createASTs(batch.toArray(ICompilationUnit[]::new), new String[0],
                    new org.eclipse.jdt.core.dom.ASTRequestor() {
                        @Override
                        public void acceptAST(ICompilationUnit source, org.eclipse.jdt.core.dom.CompilationUnit ast) {
                            // Positions are computed against the text read
                            // before parsing, when there is one.
                            String text = texts != null && texts.containsKey(source)
                                    ? texts.get(source) : SpringWorkspace.source(source);
                            try {
                                // scanUnit is given the text read before parsing, so positions
                                // match the text that was matched against RELEVANT.
                                Facts facts = scanUnit(p, source, ast, text);
                                p.units.put(source.getHandleIdentifier(), facts);
                                p.unitUris.put(source.getHandleIdentifier(), JDTUtils.toURI(source));
                            } catch (RuntimeException e) {
                                JavaLanguageServerPlugin.logException(
                                        "TalmeFen Spring: cannot read " + source.getElementName(), e);
                            }
                        }
                    }, monitor);
        }
    }

    /**
     * Runs TypeScanner on the resolved binding of each top-level type, then adds key reads found
     * in the text. A type whose binding does not resolve is skipped. Positions come from the AST
     * and the given text through the shared locations.
     */
    private Facts scanUnit(ProjectState p, ICompilationUnit cu, org.eclipse.jdt.core.dom.CompilationUnit ast, String text) {
        Facts facts = new Facts();
        String uri = JDTUtils.toURI(cu);
        SourcePositions positions = new SourcePositions(ast, uri, text, locations);
        TypeScanner scanner = new TypeScanner(facts, positions, p.name, "java");
        for (Object t : ast.types()) {
            ITypeBinding b = ((org.eclipse.jdt.core.dom.AbstractTypeDeclaration) t).resolveBinding();
            if (b != null) {
                scanner.scan(b);
            }
        }
        propertyCalls(text, uri, facts);
        return facts;
    }

    /**
     * Records each string literal passed first to getProperty, getRequiredProperty or
     * containsProperty, together with its location. A call such as env.getProperty("app.name")
     * gives key app.name, located from the first character after the opening quote. The line index
     * is built on the first match, so texts without a match cost only the regex.
     */
    private static void propertyCalls(String text, String uri, Facts facts) {
        Matcher m = GET_PROPERTY.matcher(text);
        LineIndex lines = null;
        while (m.find()) {
            if (lines == null) {
                lines = new LineIndex(text);
            }
            Facts.KeyUse k = new Facts.KeyUse();
            k.key = m.group(1);
            k.loc = Loc.of(uri, lines, m.start(1), m.group(1).length());
            facts.keyUses.add(k);
        }
    }

    /**
     * Parses the units of packages named by a mapper scan, which may register
     * interfaces that carry no annotation.
     */
    private int scanMapperPackages(IProgressMonitor monitor) throws JavaModelException {
        // Every package named by a mapperScan spec in any project's facts, binary facts included,
        // in first-seen order.
        Set<String> packages = new LinkedHashSet<>();
        for (ProjectState p : projects.values()) {
            for (Facts f : facts(p)) {
                for (Facts.ScanSpec s : f.scans) {
                    if ("mapperScan".equals(s.kind)) {
                        packages.addAll(s.packages);
                    }
                }
            }
        }
        // With no mapper scan anywhere nothing is parsed and 0 is counted.
        if (packages.isEmpty()) {
            return 0;
        }
        int count = 0;
        // Only Spring projects are searched, and only in their non-test source roots, whichever
        // project declared the scan.
        for (ProjectState p : projects.values()) {
            if (!p.spring) {
                continue;
            }
            List<ICompilationUnit> more = new ArrayList<>();
            for (IPackageFragmentRoot root : p.java.getPackageFragmentRoots()) {
                if (root.getKind() != IPackageFragmentRoot.K_SOURCE || isTest(root)) {
                    continue;
                }
                for (IJavaElement child : root.getChildren()) {
                    if (!(child instanceof IPackageFragment pkg) || !Resolver.inPackages(pkg.getElementName(), packages)) {
                        continue;
                    }
                    for (ICompilationUnit cu : pkg.getCompilationUnits()) {
                        // existing is null for a file that matched no marker and read no keys. A
                        // file with only key reads also has empty beans, interfaces and
                        // injections, so it is parsed here.
                        Facts existing = p.units.get(cu.getHandleIdentifier());
                        // Units that already yielded beans, interfaces or
                        // injections need no second parse.
                        if (existing == null || (existing.beans.isEmpty()
                                && existing.interfaces.isEmpty() && existing.injections.isEmpty())) {
                            more.add(cu);
                        }
                    }
                }
            }
            // texts is null, so parse reads each of these sources again.
            parse(p, more, null, monitor);
            count += more.size();
        }
        return count;
    }

    /**
     * Reads annotated top-level types from class folders on the raw classpath into a fresh binary
     * Facts and records those folders as bridgeRoots. Jars are excluded here and read through
     * library instead. Bindings are made in batches through createBindings and scanned with
     * positions looked up in locations.
     */
    private void scanBinaries(ProjectState p, IProgressMonitor monitor) throws JavaModelException {
        p.binary = new Facts();
        p.bridgeRoots.clear();
        List<IType> types = new ArrayList<>();
        for (IPackageFragmentRoot root : p.java.getPackageFragmentRoots()) {
            // Archives are skipped, so only directory roots of compiled classes are read here.
            if (root.getKind() != IPackageFragmentRoot.K_BINARY || root.isArchive() || isTest(root)) {
                continue;
            }
            IClasspathEntry entry = root.getRawClasspathEntry();
            // Only direct library entries count. Roots reached through a container or variable
            // entry have another kind and are left out.
            if (entry == null || entry.getEntryKind() != IClasspathEntry.CPE_LIBRARY) {
                continue;
            }
            // A folder is kept as a bridge root even when none of its types turns out to be
            // annotated.
            p.bridgeRoots.add(root);
            // Attached sources give the binary types their positions and
            // contribute their property reads.
            org.eclipse.core.runtime.IPath sources = entry.getSourceAttachmentPath();
            if (sources != null) {
                // Maps the class folder path to the attachment directory, so binary types can be
                // given source positions.
                locations.bridge(root.getPath().toOSString(), sources.toFile().toPath());
                scalaPropertyCalls(sources.toFile().toPath(), p.binary);
            }
            for (IJavaElement child : root.getChildren()) {
                if (!(child instanceof IPackageFragment pkg)) {
                    continue;
                }
                for (IOrdinaryClassFile cf : pkg.getOrdinaryClassFiles()) {
                    IType type = cf.getType();
                    // Nested and synthetic classes are skipped; only types with
                    // some annotation are scanned.
                    if (type.getElementName().contains("$") || cf.getElementName().contains("$")) {
                        continue;
                    }
                    if (!annotated(type)) {
                        continue;
                    }
                    types.add(type);
                }
            }
        }
        if (types.isEmpty()) {
            return;
        }
        BinaryPositions positions = new BinaryPositions(locations);
        TypeScanner scanner = new TypeScanner(p.binary, positions, p.name, "scala");
        // Batches of 400. For example, 900 types give three createBindings calls of 400, 400 and
        // 100.
        for (int from = 0; from < types.size(); from += 400) {
            List<IType> batch = types.subList(from, Math.min(types.size(), from + 400));
            for (IBinding b : bindings(p.java, batch.toArray(IJavaElement[]::new), monitor)) {
                if (b instanceof ITypeBinding t) {
                    scanner.scan(t);
                }
            }
        }
    }

    /** Key reads in the Scala files of an attached source directory. */
    private static void scalaPropertyCalls(Path sources, Facts facts) {
        if (!Files.isDirectory(sources)) {
            return;
        }
        try (java.util.stream.Stream<Path> files = Files.walk(sources)) {
            files.filter(f -> f.toString().endsWith(".scala")).forEach(f -> {
                try {
                    String text = Files.readString(f, StandardCharsets.UTF_8);
                    if (text.contains("Property(")) {
                        propertyCalls(text, ResourceUtils.fixURI(f.toUri()), facts);
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * A type counts when it carries an annotation other than the Scala signature ones, when any
     * field or method carries any annotation, or when a member type counts by the same rule. A
     * Scala class whose only annotation is ScalaSignature and whose members carry none is
     * therefore skipped.
     */
    private static boolean annotated(IType type) throws JavaModelException {
        for (IAnnotation a : type.getAnnotations()) {
            if (!SCALA_ANNOTATIONS.contains(a.getElementName())) {
                return true;
            }
        }
        for (IField f : type.getFields()) {
            if (f.getAnnotations().length > 0) {
                return true;
            }
        }
        for (IMethod m : type.getMethods()) {
            if (m.getAnnotations().length > 0) {
                return true;
            }
        }
        for (IType member : type.getTypes()) {
            if (annotated(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates bindings for model elements with one parser. JDT returns an array parallel to the
     * elements, with null where one cannot be resolved, which xmlFacts relies on when it indexes
     * by position. An empty input returns without creating a parser.
     */
    static IBinding[] bindings(IJavaProject project, IJavaElement[] elements, IProgressMonitor monitor) {
        if (elements.length == 0) {
            return new IBinding[0];
        }
        org.eclipse.jdt.core.dom.ASTParser parser =
                org.eclipse.jdt.core.dom.ASTParser.newParser(org.eclipse.jdt.core.dom.AST.getJLSLatest());
        parser.setProject(project);
        parser.setResolveBindings(true);
        parser.setBindingsRecovery(true);
        return parser.createBindings(elements, monitor);
    }

    /** Positions for binary elements, looked up through the locations. */
    private static final class BinaryPositions implements TypeScanner.Positions {
        private final Locations locations;

        BinaryPositions(Locations locations) {
            this.locations = locations;
        }

        @Override
        public Loc type(ITypeBinding t) {
            return locations.of(t);
        }

        @Override
        public Loc field(IVariableBinding f) {
            return locations.of(f);
        }

        @Override
        public Loc method(IMethodBinding m) {
            return locations.of(m);
        }

        /**
         * Parameter positions are looked up by method binding and zero-based index, like the other
         * members, with no parsed source involved.
         */
        @Override
        public Loc param(IMethodBinding m, int index) {
            return locations.parameter(m, index);
        }
    }

    // ---- incremental updates ----------------------------------------------

    /**
     * Rescan after files change. A changed Java file is reparsed alone; a
     * changed Scala or class file rescans the binaries of every Spring project;
     * other files are ignored.
     */
    synchronized JsonObject update(List<String> uris, IProgressMonitor monitor) throws Exception {
        // Before the first full scan an update is a full scan, and it returns every diagnostic
        // rather than only the changed ones.
        if (!scanned) {
            return scan(monitor);
        }
        long start = System.currentTimeMillis();
        boolean binaries = false;
        boolean mappers = false;
        for (String uri : uris) {
            // Each URI is normalized to a path first, so the extension test works for file URIs.
            String path = path(uri);
            if (path.endsWith(".java")) {
                // The flags are combined across all files, so one changed mapper scan among them
                // is enough to rescan mapper packages once.
                mappers |= updateUnit(uri, monitor);
            } else if (path.endsWith(".scala") || path.endsWith(".class")) {
                binaries = true;
                // Only this file's cached positions are dropped. The URI is rebuilt from the
                // normalized path with fixURI, as the Scala key reads are.
                locations.forget(ResourceUtils.fixURI(new File(path).toURI()));
            }
        }
        // Binaries of all Spring projects are rescanned once, however many class or Scala files
        // changed.
        if (binaries) {
            locations.clearScala();
            for (ProjectState p : projects.values()) {
                if (p.spring) {
                    scanBinaries(p, monitor);
                }
            }
        }
        if (mappers) {
            // A changed mapper scan changes which packages must be parsed.
            scanMapperPackages(monitor);
        }
        // Library beans stay cached on each ProjectState and are not recomputed here. Resolution
        // reruns with the new facts.
        resolve();
        JsonObject out = changedDiagnostics();
        out.addProperty("millis", System.currentTimeMillis() - start);
        return out;
    }

    /**
     * Compares every URI published before or present now. A URI whose diagnostics are gone is sent
     * with an empty array so the client clears it, and an unchanged one is left out. For example,
     * if A.java had two warnings and now has none, the output holds A.java with [].
     */
    private JsonObject changedDiagnostics() {
        Map<String, JsonArray> changed = new LinkedHashMap<>();
        Set<String> all = new LinkedHashSet<>(published.keySet());
        all.addAll(result.diagnostics.keySet());
        for (String uri : all) {
            JsonArray now = result.diagnostics.getOrDefault(uri, new JsonArray());
            if (!now.equals(published.getOrDefault(uri, new JsonArray()))) {
                changed.put(uri, now);
            }
        }
        // After this the new map is the baseline for the next comparison.
        published = new HashMap<>(result.diagnostics);
        JsonObject out = new JsonObject();
        out.add("diagnostics", toJson(changed));
        return out;
    }

    // ---- what is active -----------------------------------------------------

    private static Profiles.Config profileConfig(ProjectState p) {
        return Profiles.read(resourceDirs(p, false));
    }

    /** The profiles a module runs with, under the chosen resolution. */
    private Set<String> activeProfiles(ProjectState p) {
        return switch (profileMode) {
            case "config" -> Profiles.active(profileConfig(p), null);
            case "chosen" -> Profiles.active(profileConfig(p), chosenProfiles);
            default -> null;   // every definition is a candidate
        };
    }

    /** Change how inactive definitions are judged, everywhere at once. */
    synchronized JsonObject setProfiles(String mode, List<String> profiles,
                                        IProgressMonitor monitor) throws Exception {
        // Runs the first scan if needed so that result exists before the new mode is applied.
        ensureScanned(monitor);
        // A null or unknown mode falls back to "any".
        profileMode = mode == null || !List.of("any", "config", "chosen").contains(mode)
                ? "any" : mode;
        // A null list becomes empty, and a given list is copied.
        chosenProfiles = profiles == null ? List.of() : List.copyOf(profiles);
        // The mode applies to every project at once because resolve rebuilds all inputs. The
        // answer holds changed diagnostics plus the profiles of all modules.
        resolve();
        JsonObject out = changedDiagnostics();
        out.add("profiles", profiles(null, monitor));
        return out;
    }

    /** Re-read the profile files, for example after one changes on disk. */
    synchronized JsonObject refreshProfiles(IProgressMonitor monitor) throws Exception {
        // In "any" mode profile files do not affect resolution, so nothing is reread and an empty
        // diagnostics object is returned. Otherwise setProfiles runs with the current mode and
        // list, which rereads configuration through profileConfig.
        if ("any".equals(profileMode)) {
            JsonObject out = new JsonObject();
            out.add("diagnostics", new JsonObject());
            return out;
        }
        return setProfiles(profileMode, chosenProfiles, monitor);
    }

    /** Profiles in effect, per module, and where each came from. */
    synchronized JsonObject profiles(String module, IProgressMonitor monitor) throws Exception {
        // Covers every listed Spring module, or just the named one. modules throws
        // IllegalArgumentException when a named module is not found.
        ensureScanned(monitor);
        JsonArray modules = new JsonArray();
        for (ProjectState p : modules(module)) {
            Profiles.Config config = profileConfig(p);
            Resolver.Context c = result.contexts.get(p.name);
            // Profile names used in @Profile expressions count as known.
            for (Facts.BeanDef b : beansOf(p)) {
                for (String expr : b.profiles) {
                    for (String n : Profiles.names(expr)) {
                        // A bean with a method comes from a @Bean method, so the source names its
                        // declaring class. Otherwise the source names the bean's own type.
                        config.know(n, "@Profile on " + Names.display(
                                b.method != null ? b.declaringType : b.type));
                    }
                }
            }
            JsonObject m = new JsonObject();
            m.addProperty("module", moduleOf(p));
            m.add("configActive", Facts.strings(config.list("spring.profiles.active")));
            // null in "any" mode, and then no "active" entry is written.
            Set<String> active = activeProfiles(p);
            if (active != null) {
                m.add("active", Facts.strings(new ArrayList<>(active)));
            }
            JsonArray known = new JsonArray();
            config.known.forEach((name, sources) -> {
                JsonObject k = new JsonObject();
                k.addProperty("name", name);
                k.add("sources", Facts.strings(new ArrayList<>(sources)));
                known.add(k);
            });
            m.add("known", known);
            if (c != null) {
                // The count is present only when the resolver produced a context for this project.
                m.addProperty("inactiveBeans", c.inactive.size());
            }
            modules.add(m);
        }
        JsonObject out = new JsonObject();
        out.addProperty("mode", profileMode);
        out.add("chosen", Facts.strings(chosenProfiles));
        out.add("modules", modules);
        return out;
    }

    /**
     * Beans of the project's own context. The list is empty before the first resolve or when no
     * context exists for the project.
     */
    private List<Facts.BeanDef> beansOf(ProjectState p) {
        Resolver.Context c = result == null ? null : result.contexts.get(p.name);
        return c == null ? List.of() : c.beans;
    }

    /** True when every context listing the bean judges it inactive. */
    private boolean inactiveEverywhere(Facts.BeanDef b) {
        // A bean listed in no context yields false, and so does one active in any context. It is
        // inactive everywhere only when it is listed at least once and active nowhere.
        boolean listed = false;
        for (Resolver.Context c : result.contexts.values()) {
            if (c.beans.contains(b)) {
                listed = true;
                if (c.active(b)) {
                    return false;
                }
            }
        }
        return listed;
    }

    /**
     * Removes every stored facts entry whose URI resolves to the same path, in any project. The
     * file is then reparsed or rescanned only when it still exists, belongs to a Spring project
     * and is not in a test root. Returns true when the presence of a mapperScan in this file's
     * facts changed, so the caller rescans mapper packages.
     */
    private boolean updateUnit(String uri, IProgressMonitor monitor) {
        String path = path(uri);
        ICompilationUnit cu = JDTUtils.resolveCompilationUnit(uri);
        // The previous facts of this file may be known by a different uri than
        // the one the client sends, so they are found by path.
        boolean hadMapperScan = false;
        for (ProjectState p : projects.values()) {
            // The entries are copied because the loop removes from both maps while iterating.
            for (Map.Entry<String, String> e : new ArrayList<>(p.unitUris.entrySet())) {
                if (path(e.getValue()).equals(path)) {
                    Facts old = p.units.remove(e.getKey());
                    p.unitUris.remove(e.getKey());
                    hadMapperScan |= old != null && old.scans.stream()
                            .anyMatch(s -> "mapperScan".equals(s.kind));
                }
            }
        }
        if (cu == null || !cu.exists()) {
            return hadMapperScan;   // deleted
        }
        // The owning project is looked up by the unit's Java project name.
        ProjectState p = projects.get(cu.getJavaProject().getElementName());
        if (p == null || !p.spring) {
            return hadMapperScan;
        }
        try {
            IPackageFragmentRoot root =
                    (IPackageFragmentRoot) cu.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
            if (root != null && isTest(root)) {
                return hadMapperScan;   // test files are never updated
            }
        } catch (RuntimeException ignored) {
        }
        String text = source(cu);
        // A file with no marker is still parsed when it uses a custom stereotype, or when it sits
        // in a mapper-scanned package, because mapper interfaces may carry no annotation.
        if (RELEVANT.matcher(text).find() || (p.custom != null && p.custom.matcher(text).find())
                || inMapperPackage(cu)) {
            // The text already read is passed on, so positions match it and it is not read twice.
            Map<ICompilationUnit, String> texts = new HashMap<>();
            texts.put(cu, text);
            parse(p, List.of(cu), texts, monitor);
        } else {
            Facts keys = new Facts();
            propertyCalls(text, JDTUtils.toURI(cu), keys);
            if (!keys.isEmpty()) {
                p.units.put(cu.getHandleIdentifier(), keys);
                p.unitUris.put(cu.getHandleIdentifier(), JDTUtils.toURI(cu));
            }
        }
        // now is null when the file yielded no facts, and that counts as having no mapper scan.
        Facts now = p.units.get(cu.getHandleIdentifier());
        boolean hasMapperScan = now != null && now.scans.stream().anyMatch(s -> "mapperScan".equals(s.kind));
        // A file that gains or loses @MapperScan returns true. A file that keeps one returns
        // false, even if its packages changed.
        return hasMapperScan != hadMapperScan;
    }

    /** Whether the file falls where a registered package scan looks. */
    private boolean inMapperPackage(ICompilationUnit cu) {
        // The parent of a unit is its package. A null parent is treated as the package name "".
        IJavaElement pkg = cu.getParent();
        String name = pkg == null ? "" : pkg.getElementName();
        for (ProjectState p : projects.values()) {
            for (Facts f : facts(p)) {
                for (Facts.ScanSpec s : f.scans) {
                    // Specs from every project count, binary facts included.
                    if ("mapperScan".equals(s.kind) && Resolver.inPackages(name, s.packages)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-file URIs come back unchanged. File URIs become absolute normalized paths, so different
     * spellings of one file compare equal. A malformed URI also comes back unchanged.
     */
    static String path(String uri) {
        try {
            if (!uri.startsWith("file:")) {
                return uri;
            }
            return Path.of(java.net.URI.create(uri)).toAbsolutePath().normalize().toString();
        } catch (RuntimeException e) {
            return uri;
        }
    }

    // ---- resolution ---------------------------------------------------------

    private static List<Facts> facts(ProjectState p) {
        // A fresh list with the source units' facts first and the binary facts last. Callers may
        // add to it without touching the project.
        List<Facts> out = new ArrayList<>(p.units.values());
        out.add(p.binary);
        return out;
    }

    /**
     * Builds one input per project, in project order, with its facts and dependency names. Only
     * Spring projects get library beans and a profile filter. Non-Spring projects enter with empty
     * facts, since none of their files are scanned.
     */
    private void resolve() {
        Map<String, Resolver.ProjectInput> inputs = new LinkedHashMap<>();
        for (ProjectState p : projects.values()) {
            Resolver.ProjectInput in = new Resolver.ProjectInput();
            in.name = p.name;
            // The module id from the import model, or null without one.
            in.module = p.spec == null ? null : p.spec.moduleId;
            in.dependencies.addAll(p.dependencies);
            in.facts.addAll(facts(p));
            if (p.spring) {
                in.library.addAll(library(p));
                in.activeProfiles = activeProfiles(p);
            }
            inputs.put(p.name, in);
        }
        // The oracle lets the resolver ask for XML files and type details on demand instead of
        // receiving them up front.
        result = new Resolver(inputs, oracle()).resolve();
    }

    private Resolver.Oracle oracle() {
        return new Resolver.Oracle() {
            @Override
            public Facts xml(String location, Collection<String> names) {
                return SpringWorkspace.this.xmlFile(location, names);
            }

            @Override
            public boolean proxyInterface(String project, String type) {
                // True only for an interface with an annotation other than FunctionalInterface. An
                // unknown type or a non-interface gives false.
                IType t = findType(project, type);
                try {
                    if (t == null || !t.isInterface()) {
                        return false;
                    }
                    // Any annotation other than @FunctionalInterface counts.
                    for (IAnnotation a : t.getAnnotations()) {
                        if (!a.getElementName().endsWith("FunctionalInterface")) {
                            return true;
                        }
                    }
                    return false;
                } catch (JavaModelException e) {
                    // When the model cannot be read, the interface is treated as a proxy
                    // interface.
                    return true;
                }
            }

            @Override
            public boolean libraryComponent(String project, String type) {
                // A binary type counts when it carries a stereotype directly.
                IType t = findType(project, type);
                try {
                    if (t == null || !t.isBinary()) {
                        return false;
                    }
                    for (IAnnotation a : t.getAnnotations()) {
                        if (STEREOTYPES.contains(a.getElementName())) {
                            return true;
                        }
                    }
                    return false;
                } catch (JavaModelException e) {
                    // When the model cannot be read, the type is treated as a library component.
                    return true;
                }
            }
        };
    }

    /**
     * Looks up a binary name in a project's classpath. The "$" of nested names is turned into a
     * dot, so "com.a.Outer$Inner" is found as "com.a.Outer.Inner". An unknown project, a null name
     * or a model error gives null.
     */
    private IType findType(String project, String binaryName) {
        ProjectState p = projects.get(project);
        if (p == null || binaryName == null) {
            return null;
        }
        try {
            return p.java.findType(binaryName.replace('$', '.'));
        } catch (JavaModelException e) {
            return null;
        }
    }

    /** Find and scan an XML bean file, or return its cached facts. */
    private Facts xmlFile(String location, Collection<String> names) {
        // Strips a classpath: or classpath*: prefix and leading slashes. For example,
        // "classpath*:/META-INF/beans.xml" becomes "META-INF/beans.xml".
        String relative = location.replaceFirst("^classpath\\*?:", "").replaceFirst("^/+", "");
        if (relative.contains("*") || relative.contains("${")) {
            return null;   // cannot be answered exactly
        }
        // Projects are tried in the given order, each through its non-test resource dirs and then
        // its source roots. The first existing file wins, and null means none was found.
        for (String name : names) {
            ProjectState p = projects.get(name);
            if (p == null) {
                continue;
            }
            for (File dir : resourceDirs(p, false)) {
                File file = new File(dir, relative);
                if (file.isFile()) {
                    return xmlFacts(p, file);
                }
            }
        }
        return null;
    }

    /**
     * Cached by absolute path while the file's modification time stays the same. A read or model
     * failure caches empty facts under the current time, so the file is not retried until it
     * changes.
     */
    private Facts xmlFacts(ProjectState p, File file) {
        String key = file.getAbsolutePath();
        Object[] cached = xmlCache.get(key);
        if (cached != null && ((Long) cached[0]).longValue() == file.lastModified()) {
            return (Facts) cached[1];
        }
        Facts facts;
        try {
            String uri = ResourceUtils.fixURI(file.toURI());
            facts = XmlBeans.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), uri);
            // XML beans name the class they instantiate; its supertypes are
            // read here for type matching.
            List<Facts.BeanDef> typed = new ArrayList<>();
            List<IJavaElement> types = new ArrayList<>();
            for (Facts.BeanDef b : facts.beans) {
                // Each XML bean is stamped with the project whose directory held the file.
                b.project = p.name;
                IType t = b.type == null ? null : p.java.findType(b.type.replace('$', '.'));
                if (t != null) {
                    typed.add(b);
                    types.add(t);
                }
            }
            // typed and types are filled together, so bindings[i] belongs to typed.get(i). A null
            // monitor is passed.
            IBinding[] bindings = bindings(p.java, types.toArray(IJavaElement[]::new), null);
            for (int i = 0; i < bindings.length; i++) {
                if (bindings[i] instanceof ITypeBinding t) {
                    Facts.BeanDef b = typed.get(i);
                    TypeScanner.supertypes(t, b.assignable, b.parameterized);
                    product(t, b);
                }
            }
            // A bean whose class could not be resolved is assignable to its
            // declared type only.
            for (Facts.BeanDef b : facts.beans) {
                if (b.type != null && b.assignable.isEmpty()) {
                    b.assignable.add(b.type);
                }
            }
        } catch (IOException | JavaModelException e) {
            facts = new Facts();
        }
        xmlCache.put(key, new Object[]{file.lastModified(), facts});
        return facts;
    }

    /** What a bean produces: the product of a factory bean, not the factory. */
    private static void product(ITypeBinding t, Facts.BeanDef b) {
        for (ITypeBinding s = t; s != null; s = s.getSuperclass()) {
            for (ITypeBinding i : s.getInterfaces()) {
                if ("org.springframework.beans.factory.FactoryBean".equals(i.getErasure().getQualifiedName())
                        && i.getTypeArguments().length == 1) {
                    // The product type and its supertypes are recorded as well.
                    TypeScanner.supertypes(i.getTypeArguments()[0], b.assignable, b.parameterized);
                    return;
                }
            }
        }
    }

    /**
     * Main resource dirs come first, then test resource dirs when test is true, then source roots,
     * where test roots are skipped unless test is true. The list is empty for a project without a
     * spec. Lookups try resources before sources because of this order.
     */
    private static List<File> resourceDirs(ProjectState p, boolean test) {
        List<File> out = new ArrayList<>();
        if (p.spec != null) {
            out.addAll(p.spec.resourceDirs);
            if (test) {
                out.addAll(p.spec.testResourceDirs);
            }
            for (ImportPlan.SourceRoot r : p.spec.sources) {
                if (r.test && !test) {
                    continue;
                }
                out.add(r.dir);
            }
        }
        return out;
    }

    /** Bean registrations declared by jars on the project's classpath. */
    private List<Facts.BeanDef> library(ProjectState p) {
        // The result stays on the ProjectState until the next full scan. Projects whose jar list
        // and imported type names give the same key share one list through libraryCache.
        if (p.library != null) {
            return p.library;
        }
        // Non-test jars of the resolved classpath only. Class folders are read by scanBinaries
        // instead.
        List<String> jars = new ArrayList<>();
        try {
            for (IClasspathEntry e : p.java.getResolvedClasspath(true)) {
                if (e.getEntryKind() == IClasspathEntry.CPE_LIBRARY
                        && e.getPath().toString().endsWith(".jar") && !e.isTest()) {
                    jars.add(e.getPath().toOSString());
                }
            }
        } catch (JavaModelException e) {
            // A classpath failure caches an empty list on the project, so the lookup is not
            // repeated.
            p.library = List.of();
            return p.library;
        }
        // Library types imported anywhere in the closure are read as well.
        Set<String> imported = new LinkedHashSet<>();
        // closure includes the project itself, so its own imports count too.
        for (String dep : closure(p.name)) {
            for (Facts f : facts(projects.get(dep))) {
                f.imports.values().forEach(imported::addAll);
            }
        }
        // For example, jars /r/a.jar and /r/b.jar with imports x.A and y.B give
        // "/r/a.jar|/r/b.jar#x.A,y.B". A change to either side yields a new key.
        String key = String.join("|", jars) + "#" + String.join(",", imported);
        List<Facts.BeanDef> cached = libraryCache.get(key);
        if (cached != null) {
            p.library = cached;
            return cached;
        }
        long start = System.currentTimeMillis();
        Set<String> configs = new LinkedHashSet<>();
        for (String jar : jars) {
            configs.addAll(autoConfigurations(jar));
        }
        List<IJavaElement> types = new ArrayList<>();
        Set<String> seenTypes = new HashSet<>();
        Set<String> packages = new HashSet<>();
        try {
            // Each listed auto-configuration that resolves is added once, by qualified name.
            for (String c : configs) {
                IType t = p.java.findType(c.replace('$', '.'));
                if (t != null && seenTypes.add(t.getFullyQualifiedName())) {
                    types.add(t);
                    // Configuration classes in the same package are read too.
                    IPackageFragment pkg = t.getPackageFragment();
                    // A package's class files are scanned only once, however many listed
                    // configurations it holds.
                    if (packages.add(pkg.getHandleIdentifier())) {
                        for (IOrdinaryClassFile cf : pkg.getOrdinaryClassFiles()) {
                            IType sibling = cf.getType();
                            if (seenTypes.contains(sibling.getFullyQualifiedName())) {
                                continue;
                            }
                            for (IAnnotation a : sibling.getAnnotations()) {
                                if (a.getElementName().equals("org.springframework.context.annotation.Configuration")
                                        || a.getElementName().equals("org.springframework.boot.autoconfigure.AutoConfiguration")) {
                                    seenTypes.add(sibling.getFullyQualifiedName());
                                    types.add(sibling);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Imported names are added only when they resolve to binary types. Source types
            // already come from the source scan.
            for (String c : imported) {
                IType t = p.java.findType(c.replace('$', '.'));
                if (t != null && t.isBinary() && seenTypes.add(t.getFullyQualifiedName())) {
                    types.add(t);
                }
            }
        } catch (JavaModelException e) {
            // Unreadable metadata: a slightly smaller picture, not a failure.
        }
        List<Facts.BeanDef> beans = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // visited is shared across all starting types, so a class reached from several
        // configurations is read once.
        for (IBinding b : bindings(p.java, types.toArray(IJavaElement[]::new), null)) {
            if (b instanceof ITypeBinding t) {
                libraryBeans(t, beans, visited, 0);
            }
        }
        JavaLanguageServerPlugin.logInfo("TalmeFen Spring: " + beans.size() + " library bean(s) from "
                + types.size() + " configuration(s) for " + p.name + " in "
                + (System.currentTimeMillis() - start) + " ms");
        libraryCache.put(key, beans);
        p.library = beans;
        return beans;
    }

    private static void libraryBeans(ITypeBinding config, List<Facts.BeanDef> out, Set<String> visited, int depth) {
        // Stops at a null type, below depth 8, or on a binding key already visited, which ends
        // cycles through @Import. A runtime failure skips the rest of this type and the children
        // not yet visited. Beans already added stay.
        if (config == null || depth > 8 || !visited.add(config.getKey())) {
            return;
        }
        try {
            // A library class annotated as a component is itself a bean.
            if (Annotations.meta(config.getAnnotations(), "org.springframework.stereotype.Component") != null) {
                Facts.BeanDef self = new Facts.BeanDef();
                self.kind = "library";
                self.language = "library";
                self.type = TypeScanner.binary(config);
                self.name = Names.display(self.type);
                self.declaringType = self.type;
                TypeScanner.supertypes(config, self.assignable, self.parameterized);
                out.add(self);
            }
            for (IMethodBinding m : config.getDeclaredMethods()) {
                IAnnotationBinding bean = Annotations.direct(m.getAnnotations(), "org.springframework.context.annotation.Bean");
                // Methods without @Bean, without a return type or returning void yield no bean.
                if (bean == null || m.getReturnType() == null
                        || "void".equals(m.getReturnType().getName())) {
                    continue;
                }
                Facts.BeanDef b = new Facts.BeanDef();
                b.kind = "library";
                b.language = "library";
                // Blank names are dropped first. If none remain, the method name is used, so @Bean
                // on dataSource() with no name gives the bean "dataSource".
                List<String> names = Annotations.firstStrings(bean, "name", "value");
                names.removeIf(String::isEmpty);
                b.name = names.isEmpty() ? m.getName() : names.get(0);
                b.type = TypeScanner.binary(m.getReturnType());
                b.declaringType = TypeScanner.binary(config);
                b.method = m.getName();
                // Only @Primary placed directly on the method marks the bean as primary.
                b.primary = Annotations.direct(m.getAnnotations(), "org.springframework.context.annotation.Primary") != null;
                TypeScanner.supertypes(m.getReturnType(), b.assignable, b.parameterized);
                product(m.getReturnType(), b);
                out.add(b);
            }
            for (ITypeBinding member : config.getDeclaredTypes()) {
                libraryBeans(member, out, visited, depth + 1);
            }
            // A library imports further configuration the same way an
            // application does; read it rather than stop at the first class.
            for (IAnnotationBinding a : Annotations.all(config.getAnnotations())) {
                if ("org.springframework.context.annotation.Import".equals(Annotations.name(a))) {
                    for (ITypeBinding t : Annotations.types(Annotations.value(a, "value"))) {
                        libraryBeans(t, out, visited, depth + 1);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Auto-configuration class names declared by a jar. */
    private List<String> autoConfigurations(String jar) {
        // Stored under an "auto|" prefix, so it shares jarMetadata with the "meta|" entries of the
        // same jar without clashing.
        Object[] cached = jarMetadata.get("auto|" + jar);
        File file = new File(jar);
        if (cached != null && ((Long) cached[0]).longValue() == file.lastModified()) {
            return (List<String>) cached[1];
        }
        List<String> out = new ArrayList<>();
        // An unreadable jar leaves the list empty, and that empty list is cached under the jar's
        // current time.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file)) {
            java.util.zip.ZipEntry imports = zip.getEntry(
                    "META-INF/spring/org.springframework.boot.autoconfigure.AutoConfiguration.imports");
            if (imports != null) {
                // One class name per line, split on any line break. Blank lines and lines starting
                // with "#" are skipped.
                for (String line : new String(zip.getInputStream(imports).readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    String l = line.strip();
                    if (!l.isEmpty() && !l.startsWith("#")) {
                        out.add(l);
                    }
                }
            }
            java.util.zip.ZipEntry factories = zip.getEntry("META-INF/spring.factories");
            if (factories != null) {
                Properties props = new Properties();
                try (java.io.InputStream in = zip.getInputStream(factories)) {
                    props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
                // A comma-separated list. Blank items are dropped and the others trimmed, and they
                // are appended after the names from the imports file.
                String value = props.getProperty("org.springframework.boot.autoconfigure.EnableAutoConfiguration");
                if (value != null) {
                    for (String c : value.split(",")) {
                        if (!c.isBlank()) {
                            out.add(c.strip());
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        jarMetadata.put("auto|" + jar, new Object[]{file.lastModified(), out});
        return out;
    }

    /**
     * Depth-first walk over dependency names with an explicit stack. The start project is included
     * when it is known, and names not in projects are dropped. out.add ends cycles, so A depending
     * on B and B on A gives {A, B}.
     */
    private Set<String> closure(String name) {
        Set<String> out = new LinkedHashSet<>();
        List<String> work = new ArrayList<>(List.of(name));
        while (!work.isEmpty()) {
            String n = work.remove(work.size() - 1);
            ProjectState p = projects.get(n);
            if (p != null && out.add(n)) {
                work.addAll(p.dependencies);
            }
        }
        return out;
    }

    // ---- results ------------------------------------------------------------

    private JsonObject summary() {
        // Beans and endpoints are summed over topContexts only, while injections and warnings
        // cover the whole result. Before the first resolve every count is 0.
        JsonObject s = new JsonObject();
        int beans = 0, endpoints = 0;
        int injections = 0;
        int warnings = 0;
        for (Resolver.Context c : topContexts()) {
            beans += c.beans.size();
            endpoints += c.endpoints.size();
        }
        injections = result == null ? 0 : result.injections.size();
        if (result != null) {
            for (JsonArray a : result.diagnostics.values()) {
                warnings += a.size();
            }
        }
        s.addProperty("beans", beans);
        s.addProperty("endpoints", endpoints);
        s.addProperty("injections", injections);
        s.addProperty("warnings", warnings);
        if (stats.has("units")) {
            s.add("units", stats.get("units"));
            s.add("scanMillis", stats.get("scanMillis"));
        }
        return s;
    }

    /** Contexts of Spring projects that no other project depends on. */
    private List<Resolver.Context> topContexts() {
        List<Resolver.Context> out = new ArrayList<>();
        if (result == null) {
            return out;
        }
        Set<String> dependedOn = new HashSet<>();
        // A project counts as depended on when any project lists it, Spring or not.
        projects.values().forEach(p -> dependedOn.addAll(p.dependencies));
        for (Resolver.Context c : result.contexts.values()) {
            ProjectState p = projects.get(c.root);
            if (p != null && p.spring && !dependedOn.contains(c.root)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Spring projects, optionally restricted to one module. */
    private List<ProjectState> modules(String module) throws Exception {
        List<ProjectState> out = new ArrayList<>();
        for (ProjectState p : projects.values()) {
            if (!p.spring) {
                continue;
            }
            String id = p.spec == null ? null : p.spec.moduleId;
            // Without a module, Spring projects that have a spec but no module id are left out.
            // With a module, it must match either the module id or the project name.
            if (module == null ? id == null && p.spec != null : !module.equals(id) && !module.equals(p.name)) {
                continue;
            }
            out.add(p);
        }
        // Only a named module that matched nothing is an error. With no module named an empty list
        // is allowed.
        if (module != null && out.isEmpty()) {
            throw new IllegalArgumentException("no Spring module " + module);
        }
        return out;
    }

    /**
     * The module id when the model gives one, otherwise the project name.
     */
    private static String moduleOf(ProjectState p) {
        return p.spec != null && p.spec.moduleId != null ? p.spec.moduleId : p.name;
    }

    synchronized JsonObject beans(String module, IProgressMonitor monitor) throws Exception {
        ensureScanned(monitor);
        JsonArray modules = new JsonArray();
        for (ProjectState p : modules(module)) {
            Resolver.Context c = result.contexts.get(p.name);
            // With no module named, contexts without beans are left out. Naming a module returns
            // it even when it is empty.
            if (c == null || module == null && c.beans.isEmpty()) {
                continue;
            }
            JsonObject m = new JsonObject();
            m.addProperty("module", moduleOf(p));
            m.addProperty("project", p.name);
            JsonArray apps = new JsonArray();
            for (Facts.ScanSpec s : c.applications) {
                JsonObject a = new JsonObject();
                a.addProperty("class", Names.display(s.declaringType));
                a.add("scanPackages", Facts.strings(s.packages));
                if (s.loc != null) {
                    a.addProperty("uri", s.loc.uri);
                    a.add("range", s.loc.range());
                }
                apps.add(a);
            }
            m.add("applications", apps);
            // An empty list is written when the context scans everything, and scansEverything
            // tells the two cases apart.
            m.add("scanPackages", Facts.strings(c.scanAll ? List.of() : c.scanPackages));
            m.addProperty("scansEverything", c.scanAll);
            m.add("xmlFiles", Facts.strings(c.xmlFiles));
            JsonArray beans = new JsonArray();
            List<Facts.BeanDef> sorted = new ArrayList<>(c.beans);
            // Beans without a name sort as "" and so come first.
            sorted.sort(Comparator.comparing(b -> b.name == null ? "" : b.name));
            for (Facts.BeanDef b : sorted) {
                JsonObject o = b.toJson();
                // The count of injection points the resolver matched to this bean's id.
                o.addProperty("injectedInto", result.usages.getOrDefault(b.id(), List.of()).size());
                // The flag is written only when the bean is inactive in this context.
                if (!c.active(b)) {
                    o.addProperty("active", false);
                }
                beans.add(o);
            }
            m.add("beans", beans);
            m.addProperty("libraryBeans", c.library.size());
            if (c.activeProfiles != null) {
                m.add("activeProfiles", Facts.strings(new ArrayList<>(c.activeProfiles)));
            }
            modules.add(m);
        }
        JsonObject out = new JsonObject();
        out.add("modules", modules);
        return out;
    }

    synchronized JsonObject endpoints(String module, IProgressMonitor monitor) throws Exception {
        ensureScanned(monitor);
        JsonArray endpoints = new JsonArray();
        for (ProjectState p : modules(module)) {
            Resolver.Context c = result.contexts.get(p.name);
            if (c == null) {
                continue;
            }
            List<Facts.Endpoint> sorted = new ArrayList<>(c.endpoints);
            // Ordered by first path, with endpoints without a path first, then by the joined
            // method list. For example, "/a" with GET comes before "/a" with POST.
            sorted.sort(Comparator.comparing((Facts.Endpoint e) -> e.paths.isEmpty() ? "" : e.paths.get(0))
                    .thenComparing(e -> String.join(",", e.methods)));
            for (Facts.Endpoint e : sorted) {
                endpoints.add(e.toJson(moduleOf(p)));
            }
        }
        JsonObject out = new JsonObject();
        out.add("endpoints", endpoints);
        return out;
    }

    /** Injection points and beans declared in a file, grouped by line. */
    synchronized JsonObject injections(String uri, IProgressMonitor monitor) throws Exception {
        ensureScanned(monitor);
        // Locations are compared by normalized path, so any spelling of the file's URI matches.
        String path = path(uri);
        // A TreeMap keeps the line groups in ascending line order.
        Map<Integer, JsonObject> lines = new TreeMap<>();
        for (Facts.InjectionPoint i : result.injections) {
            if (i.loc != null && path(i.loc.uri).equals(path)) {
                line(lines, i.loc.line).getAsJsonArray("injections").add(injectionJson(i));
            }
        }
        Set<String> seen = new HashSet<>();
        for (Resolver.Context c : result.contexts.values()) {
            for (Facts.BeanDef b : c.beans) {
                // A bean listed in several contexts is reported once, keyed by its id.
                if (b.loc == null || !path(b.loc.uri).equals(path) || !seen.add(b.id())) {
                    continue;
                }
                JsonObject o = b.toJson();
                // Inactive is shown only when no context listing the bean judges it active.
                if (inactiveEverywhere(b)) {
                    o.addProperty("active", false);
                }
                JsonArray into = new JsonArray();
                for (Facts.InjectionPoint i : result.usages.getOrDefault(b.id(), List.of())) {
                    JsonObject site = new JsonObject();
                    if (i.loc != null) {
                        site.addProperty("uri", i.loc.uri);
                        site.add("range", i.loc.range());
                    }
                    site.addProperty("declaringType", Names.display(i.declaringType));
                    site.addProperty("kind", i.kind);
                    if (i.member != null) {
                        site.addProperty("member", i.member);
                    }
                    if (i.name != null) {
                        site.addProperty("name", i.name);
                    }
                    into.add(site);
                }
                o.add("injectedInto", into);
                line(lines, b.loc.line).getAsJsonArray("beans").add(o);
            }
        }
        JsonArray out = new JsonArray();
        lines.values().forEach(out::add);
        JsonObject response = new JsonObject();
        response.addProperty("uri", uri);
        response.add("lines", out);
        return response;
    }

    /**
     * Creates the group for a line on first use, with empty injection and bean arrays.
     */
    private static JsonObject line(Map<Integer, JsonObject> lines, int line) {
        return lines.computeIfAbsent(line, l -> {
            JsonObject o = new JsonObject();
            o.addProperty("line", l);
            o.add("injections", new JsonArray());
            o.add("beans", new JsonArray());
            return o;
        });
    }

    /**
     * Optional fields are written only when set. Each candidate bean adds a location only when one
     * is known.
     */
    private static JsonObject injectionJson(Facts.InjectionPoint i) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", i.kind);
        o.addProperty("annotation", i.annotation);
        o.addProperty("declaringType", Names.display(i.declaringType));
        if (i.member != null) {
            o.addProperty("member", i.member);
        }
        if (i.name != null) {
            o.addProperty("name", i.name);
        }
        if (i.type != null) {
            o.addProperty("type", i.typeDisplay());
        }
        if (i.wrapper != null) {
            o.addProperty("wrapper", i.wrapper);
        }
        o.addProperty("required", i.required);
        if (!i.qualifiers.isEmpty()) {
            o.add("qualifiers", Facts.strings(i.qualifiers));
        }
        if (i.value != null) {
            o.addProperty("value", i.value);
        }
        o.addProperty("status", i.status);
        if (i.message != null) {
            o.addProperty("message", i.message);
        }
        o.add("range", i.loc.range());
        JsonArray beans = new JsonArray();
        for (Facts.BeanDef b : i.beans) {
            JsonObject r = new JsonObject();
            r.addProperty("name", b.name);
            r.addProperty("type", Names.display(b.type));
            r.addProperty("kind", b.kind);
            if (b.declaringType != null) {
                r.addProperty("declaringType", Names.display(b.declaringType));
            }
            if (b.method != null) {
                r.addProperty("method", b.method);
            }
            if (b.loc != null) {
                r.addProperty("uri", b.loc.uri);
                r.add("range", b.loc.range());
            }
            beans.add(r);
        }
        o.add("beans", beans);
        return o;
    }

    /**
     * Each URI becomes a property holding its diagnostic array.
     */
    private static JsonObject toJson(Map<String, JsonArray> diagnostics) {
        JsonObject o = new JsonObject();
        diagnostics.forEach(o::add);
        return o;
    }

    /** The Java project that should answer property queries for a file. */
    synchronized ProjectState projectForFile(String uri) {
        // Picks the project whose directory contains the file most specifically. Resource and
        // source folders get 10000 added to their path length, so they outrank a project
        // directory. For example, /w/app/src/main/resources (length 25, 10025) beats /w/app
        // (length 6). Only Spring projects with a spec take part.
        String path = path(uri);
        ProjectState best = null;
        int bestDepth = -1;
        for (ProjectState p : projects.values()) {
            if (!p.spring || p.spec == null) {
                continue;
            }
            List<File> dirs = new ArrayList<>(resourceDirs(p, true));
            dirs.add(p.spec.projectDir);
            for (File dir : dirs) {
                String d = dir.toPath().toAbsolutePath().normalize().toString();
                // The separator is appended so that /w/app does not match a file under /w/app2.
                if (path.startsWith(d + File.separator)) {
                    // Resource and source folders outrank a project directory;
                    // among equals the longest path wins.
                    int depth = d.length() + (dir.equals(p.spec.projectDir) ? 0 : 10_000);
                    if (depth > bestDepth) {
                        best = p;
                        bestDepth = depth;
                    }
                }
            }
        }
        if (best == null) {
            // Fallback is the first Spring project in project order, or null when there is none.
            best = projects.values().stream().filter(p -> p.spring).findFirst().orElse(null);
        }
        return best;
    }

    /**
     * Properties available to a file's project: metadata from attached jars,
     * properties read from source, and the keys the module actually reads.
     */
    synchronized PropertiesService properties(String uri, String text, IProgressMonitor monitor) throws Exception {
        // Runs the first scan if needed so that facts and contexts exist before anything is
        // collected.
        ensureScanned(monitor);
        ProjectState p = projectForFile(uri);
        ConfigMetadata meta = new ConfigMetadata();
        Map<String, List<Facts.KeyUse>> used = new LinkedHashMap<>();
        if (p == null) {
            // No Spring project: an empty service whose enum lookup always answers null.
            return new PropertiesService(meta, used, t -> null);
        }

        // The closure brings in source properties and key reads of the project and every project
        // it depends on.
        Set<String> closure = closure(p.name);
        for (String name : closure) {
            for (Facts f : facts(projects.get(name))) {
                for (Facts.SourceProperty sp : f.properties) {
                    ConfigMetadata.Property prop = new ConfigMetadata.Property();
                    prop.name = sp.name;
                    prop.type = sp.type;
                    prop.description = sp.description;
                    prop.defaultValue = sp.defaultValue;
                    prop.sourceType = sp.sourceType;
                    prop.deprecated = sp.deprecated;
                    prop.loc = sp.loc;
                    prop.origin = "source";
                    meta.add(prop);
                }
                for (Facts.KeyUse k : f.keyUses) {
                    // Keys are grouped by their relaxed form, so different spellings of one key
                    // share a list.
                    used.computeIfAbsent(Names.relaxed(k.key), x -> new ArrayList<>()).add(k);
                }
            }
        }
        // Keys used in any scanned XML bean file count as used.
        for (Object[] cached : xmlCache.values()) {
            // The XML cache holds files found for any project, not only those in this closure.
            for (Facts.KeyUse k : ((Facts) cached[1]).keyUses) {
                used.computeIfAbsent(Names.relaxed(k.key), x -> new ArrayList<>()).add(k);
            }
        }
        if (text != null) {
            // Placeholders in the text of the current document count as uses. They carry no
            // location.
            for (Placeholders.Key k : Placeholders.keys(text)) {
                Facts.KeyUse use = new Facts.KeyUse();
                use.key = k.key();
                used.computeIfAbsent(Names.relaxed(k.key()), x -> new ArrayList<>()).add(use);
            }
        }
        // Logback files read keys through springProperty tags.
        for (File dir : resourceDirs(p, true)) {
            // Both main and test resource and source dirs are searched for logback files.
            loggingKeys(dir, used);
        }

        // Hand-written metadata for third-party properties, as from the
        // spring-boot-configuration-processor's additional-metadata.json.
        for (File dir : resourceDirs(p, true)) {
            File additional = new File(dir, "META-INF/additional-spring-configuration-metadata.json");
            if (additional.isFile()) {
                try {
                    meta.read(JsonParser.parseString(Files.readString(additional.toPath()))
                            .getAsJsonObject(), additional.getPath());
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        // Metadata comes from every jar on the resolved classpath, test jars included.
        for (IClasspathEntry e : p.java.getResolvedClasspath(true)) {
            if (e.getEntryKind() == IClasspathEntry.CPE_LIBRARY && e.getPath().toString().endsWith(".jar")) {
                for (JsonObject json : jarMetadata(e.getPath().toOSString())) {
                    meta.read(json, e.getPath().toOSString());
                }
            }
        }

        // Enum types are resolved lazily through enumConstants and its cache.
        PropertiesService service = new PropertiesService(meta, used,
                type -> enumConstants(p, type));
        // Profile names from configuration and @Profile expressions.
        Profiles.Config config = profileConfig(p);
        for (Facts.BeanDef b : beansOf(p)) {
            for (String expr : b.profiles) {
                for (String n : Profiles.names(expr)) {
                    config.know(n, "@Profile on " + Names.display(
                            b.method != null ? b.declaringType : b.type));
                }
            }
        }
        service.knownProfiles = config.known;
        // What the module runs with.
        service.activeProfiles = activeProfiles(p);
        // Derived from the file's path, so a profile-specific properties file knows its profile.
        service.fileProfile = Profiles.fileProfile(path(uri));
        return service;
    }

    /**
     * Captures the source attribute of a springProperty tag. For example, <springProperty
     * name="app" source="spring.application.name"/> gives spring.application.name.
     */
    private static final Pattern SPRING_PROPERTY = Pattern.compile(
            "<springProperty\\b[^>]*?\\bsource\\s*=\\s*\"([^\"]+)\"");

    /** Keys named by springProperty tags in the logback files of a directory. */
    private static void loggingKeys(File dir, Map<String, List<Facts.KeyUse>> used) {
        // Both names are read when both exist, and their keys add up.
        for (String name : List.of("logback-spring.xml", "logback.xml")) {
            File f = new File(dir, name);
            if (!f.isFile()) {
                continue;
            }
            try {
                String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
                LineIndex lines = new LineIndex(text);
                Matcher m = SPRING_PROPERTY.matcher(text);
                while (m.find()) {
                    Facts.KeyUse k = new Facts.KeyUse();
                    k.key = m.group(1);
                    k.loc = Loc.of(ResourceUtils.fixURI(f.toURI()), lines, m.start(1), m.group(1).length());
                    used.computeIfAbsent(Names.relaxed(k.key), x -> new ArrayList<>()).add(k);
                }
            } catch (IOException ignored) {
                continue;
            }
        }
    }

    /** spring-configuration-metadata.json entries from one jar, cached by mtime. */
    private List<JsonObject> jarMetadata(String jar) {
        // Cached under a "meta|" prefix while the jar's modification time stays the same. An
        // unreadable jar caches an empty list.
        File file = new File(jar);
        Object[] cached = jarMetadata.get("meta|" + jar);
        if (cached != null && ((Long) cached[0]).longValue() == file.lastModified()) {
            return (List<JsonObject>) cached[1];
        }
        List<JsonObject> out = new ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file)) {
            // Both metadata files are read from the jar. Content that is not a JSON object is
            // skipped.
            for (String name : List.of("META-INF/spring-configuration-metadata.json",
                    "META-INF/additional-spring-configuration-metadata.json")) {
                java.util.zip.ZipEntry entry = zip.getEntry(name);
                if (entry != null) {
                    try (java.io.InputStream in = zip.getInputStream(entry)) {
                        JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (json.isJsonObject()) {
                            out.add(json.getAsJsonObject());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        jarMetadata.put("meta|" + jar, new Object[]{file.lastModified(), out});
        return out;
    }

    /** Enum constant names for a type, null when it is not a known enum. */
    private List<String> enumConstants(ProjectState p, String type) {
        // Types with type arguments, and java. types that isScalar accepts, get null without a
        // lookup or cache entry.
        if (type == null || type.isEmpty() || type.contains("<")
                || PropertiesService.isScalar(type) && type.startsWith("java.")) {
            return null;
        }
        String key = p.name + "|" + type;
        // containsKey is used because a cached null is a valid answer.
        if (enumCache.containsKey(key)) {
            return enumCache.get(key);
        }
        List<String> out = null;
        try {
            IType t = p.java.findType(type.replace('$', '.'));
            // A missing type or one that is not an enum leaves out null, and that null is cached.
            if (t != null && t.isEnum()) {
                out = new ArrayList<>();
                for (IField f : t.getFields()) {
                    if (f.isEnumConstant()) {
                        out.add(f.getElementName());
                    }
                }
            }
        } catch (JavaModelException e) {
            out = null;
        }
        enumCache.put(key, out);
        return out;
    }

    /** Go to definition on a property key or a ${placeholder}. */
    synchronized JsonArray definition(String uri, PropertiesService service, String key) throws JavaModelException {
        // Targets in order: the property's own location, or else a member of its source type,
        // followed by the location of every use of the key. The result is empty when the service
        // finds no match.
        JsonArray out = new JsonArray();
        PropertiesService.Match m = service.find(key);
        if (m == null) {
            return out;
        }
        ProjectState p = projectForFile(uri);
        if (m.property != null) {
            if (m.property.loc != null) {
                out.add(m.property.loc.location());
            } else if (m.property.sourceType != null && p != null) {
                IType t = p.java.findType(m.property.sourceType.replace('$', '.'));
                if (t != null) {
                    // The last dotted segment names the member. For example, "app.max-size" uses
                    // "max-size" before it is passed through Names.camel.
                    String last = m.property.name.substring(m.property.name.lastIndexOf('.') + 1);
                    String camel = Names.camel(last);
                    IJavaElement target = t;
                    IField f = t.getField(camel);
                    // getField returns a handle even for a field that is not there, so its
                    // existence is checked.
                    if (f == null || !f.exists()) {
                        // No field of that name: look for a matching accessor.
                        for (IMethod method : t.getMethods()) {
                            String n = method.getElementName();
                            // A setter, a getter or a bare accessor name matches, ignoring case.
                            // The first match in declaration order wins, and with none the type
                            // itself is the target.
                            if (n.equalsIgnoreCase("set" + camel) || n.equalsIgnoreCase("get" + camel)
                                    || n.equalsIgnoreCase(camel)) {
                                target = method;
                                break;
                            }
                        }
                    } else {
                        target = f;
                    }
                    Loc loc = Locations.toLoc(JDTUtils.toLocation(target));
                    if (loc != null) {
                        out.add(loc.location());
                    }
                }
            }
        }
        for (Facts.KeyUse u : m.uses) {
            if (u.loc != null) {
                out.add(u.loc.location());
            }
        }
        return out;
    }

    /**
     * Inlay hints showing each key's value where it is read in a Java file:
     * the configured value, or the default when the key is not set.
     */
    synchronized JsonArray inlayHints(String uri, int fromLine, int toLine,
                                      IProgressMonitor monitor) throws Exception {
        ensureScanned(monitor);
        JsonArray out = new JsonArray();
        String path = path(uri);
        for (ProjectState p : projects.values()) {
            // Every project's units are searched, so a file stored in more than one project yields
            // hints from each.
            for (Map.Entry<String, String> e : p.unitUris.entrySet()) {
                if (!path(e.getValue()).equals(path)) {
                    continue;
                }
                Facts f = p.units.get(e.getKey());
                if (f == null) {
                    continue;
                }
                Map<String, String> values = null;
                for (Facts.KeyUse k : f.keyUses) {
                    // Only uses with a literal position inside fromLine to toLine, both ends
                    // included, get a hint.
                    if (k.literal == null || k.literal.line < fromLine || k.literal.line > toLine) {
                        continue;
                    }
                    if (values == null) {
                        // Values are read at most once per unit, and only when some use qualifies.
                        values = propertyValues(p);
                    }
                    String value = values.get(Names.relaxed(k.key));
                    String label;
                    if (value != null) {
                        // A configured value wins. If the key is unset with a default "8080", the
                        // label is "= 8080 (default)". A key that is neither set nor defaulted
                        // gets no hint.
                        label = "= " + shorten(value);
                    } else if (k.defaultValue != null) {
                        label = "= " + shorten(k.defaultValue) + " (default)";
                    } else {
                        continue;
                    }
                    JsonObject hint = new JsonObject();
                    // The hint sits at the end of the key's literal.
                    hint.add("position", Loc.position(k.literal.endLine, k.literal.endCharacter));
                    hint.addProperty("label", label);
                    hint.addProperty("paddingLeft", true);
                    JsonObject tooltip = new JsonObject();
                    tooltip.addProperty("kind", "markdown");
                    tooltip.addProperty("value", "`" + k.key + "`"
                            + (value != null ? " from the application properties" : " is not set"));
                    hint.add("tooltip", tooltip);
                    out.add(hint);
                }
            }
        }
        return out;
    }

    /**
     * Line breaks become spaces. A 45-character value keeps its first 39 characters plus an
     * ellipsis, 40 in all.
     */
    private static String shorten(String value) {
        String v = value.replace("\n", " ");
        return v.length() > 40 ? v.substring(0, 39) + "\u2026" : v;
    }

    /** Property values of the base file and the active profile files, merged. */
    private Map<String, String> propertyValues(ProjectState p) {
        // With a profile filter in effect, Profiles computes the values. Otherwise application.*
        // files are read, then one application-<profile>.* set per name in spring.profiles.active.
        // Later files overwrite earlier ones, so with "dev, cloud" the values of cloud win over
        // dev, and both win over the base file.
        Set<String> evaluated = activeProfiles(p);
        if (evaluated != null) {
            return Profiles.values(profileConfig(p), evaluated);
        }
        Map<String, String> values = new HashMap<>();
        List<File> dirs = resourceDirs(p, false);
        read(dirs, "application", values);
        // The lookup uses the relaxed key because read stores every key in relaxed form.
        String active = values.get(Names.relaxed("spring.profiles.active"));
        if (active != null) {
            for (String profile : active.split(",")) {
                if (!profile.isBlank()) {
                    read(dirs, "application-" + profile.strip(), values);
                }
            }
        }
        return values;
    }

    /**
     * Reads base.properties, base.yml and base.yaml from each dir in order. Later entries
     * overwrite earlier ones, and entries without a value are skipped. The second argument of
     * parse is true for the YAML extensions.
     */
    private static void read(List<File> dirs, String base, Map<String, String> values) {
        for (File dir : dirs) {
            for (String ext : List.of(".properties", ".yml", ".yaml")) {
                File f = new File(dir, base + ext);
                if (!f.isFile()) {
                    continue;
                }
                try {
                    PropsDoc doc = PropsDoc.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8),
                            !ext.equals(".properties"));
                    for (PropsDoc.Entry e : doc.entries) {
                        if (e.value != null) {
                            values.put(Names.relaxed(e.key), e.value);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }
}
