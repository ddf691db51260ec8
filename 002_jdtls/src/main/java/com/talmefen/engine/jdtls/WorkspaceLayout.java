package com.talmefen.engine.jdtls;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

/**
 * Turns an {@link ImportPlan} into Eclipse projects, by linking source folders and setting up the
 * classpath.
 */
final class WorkspaceLayout {

    static final String OUTPUT_FOLDER = "bin";

    /** The project in which Eclipse keeps external class folders. */
    private static final String EXTERNAL_FOLDERS_PROJECT = ".org.eclipse.jdt.core.external.folders";

    /** The root directory that a project was imported for. */
    static final QualifiedName ROOT_DIR = new QualifiedName("com.talmefen.engine.jdtls", "rootDir");

    private WorkspaceLayout() {}

    /**
     * Applies {@code plan} to the workspace.
     */
    static void apply(ImportPlan plan, IProgressMonitor monitor) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        // Each project takes 3 units to create and 7 to configure, plus 1 for the cleanup and 1
        // for the final refresh; three projects give 3 * 10 + 2 = 32.
        SubMonitor progress =
                SubMonitor.convert(
                        monitor, "Importing " + plan.rootDir.getName(), plan.projects.size() * 10 + 2);

        // Anything imported for this root that no longer is part of it is deleted.
        Set<String> wanted = new LinkedHashSet<>();
        for (ImportPlan.Project project : plan.projects) {
            wanted.add(project.name);
        }
        // Only projects carrying the TalmeFen nature and marked with this same root are deleted,
        // so hand-made projects and those of other roots survive.
        for (IProject project : root.getProjects()) {
            if (!SnoutNature.has(project) || wanted.contains(project.getName())) {
                continue;
            }
            if (plan.rootDir.getPath().equals(project.getPersistentProperty(ROOT_DIR))) {
                // Passing false keeps the files on disk; only the workspace entry and its metadata
                // go.
                project.delete(false, true, progress.split(0));
            }
        }
        progress.worked(1);

        // Every project is created before any is configured, so project entries on a classpath
        // point at projects that already exist.
        for (ImportPlan.Project project : plan.projects) {
            create(workspace, project, progress.split(3));
        }
        for (ImportPlan.Project project : plan.projects) {
            configure(workspace, plan, project, progress.split(7));
        }

        // Runs last, once every classpath has been set.
        refreshExternalFolders(root, progress.split(1));
    }

    /**
     * Refreshes the external class folder project, if it exists.
     */
    private static void refreshExternalFolders(IWorkspaceRoot root, IProgressMonitor monitor) {
        IProject external = root.getProject(EXTERNAL_FOLDERS_PROJECT);
        if (!external.exists()) {
            return;
        }
        // A failed refresh is only logged, so the import still succeeds when the external folders
        // cannot be read.
        try {
            external.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        } catch (CoreException e) {
            JavaLanguageServerPlugin.logException(
                    "TalmeFen: could not refresh the external class folders", e);
        }
    }

    /** Creates the project and gives it the natures we need. */
    private static void create(
            IWorkspace workspace, ImportPlan.Project spec, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IProject project = workspace.getRoot().getProject(spec.name);
        if (!project.exists()) {
            project.create(workspace.newProjectDescription(spec.name), progress.split(1));
        }
        if (!project.isOpen()) {
            project.open(progress.split(1));
        }

        IProjectDescription description = project.getDescription();
        String[] natures = {JavaCore.NATURE_ID, SnoutNature.ID};
        // The nature list is compared as an ordered array, so the same natures in another order
        // are still rewritten.
        if (!Arrays.equals(description.getNatureIds(), natures)) {
            description.setNatureIds(natures);
            project.setDescription(description, progress.split(1));
        }
    }

    /** Links the source folders and sets the classpath. */
    private static void configure(
            IWorkspace workspace,
            ImportPlan plan,
            ImportPlan.Project spec,
            IProgressMonitor monitor)
            throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IProject project = workspace.getRoot().getProject(spec.name);

        // Records where the project came from, so a later import can tell its projects apart from
        // those of other roots.
        project.setPersistentProperty(ROOT_DIR, plan.rootDir.getPath());

        // Records the build and the Gradle path of the project.
        project.setPersistentProperty(
                new QualifiedName("com.talmefen.engine.jdtls", "gradlePath"),
                spec.buildName + " " + spec.gradlePath);

        // Without an encoding in the plan the project keeps whatever charset it already has.
        if (spec.java.encoding != null
                && !spec.java.encoding.equals(project.getDefaultCharset(false))) {
            project.setDefaultCharset(spec.java.encoding, progress.split(1));
        }

        linkSourceFolders(project, spec, progress.split(1));

        IJavaProject javaProject = JavaCore.create(project);
        Jdks.applyCompilerOptions(javaProject, spec.java);

        List<IClasspathEntry> classpath = new ArrayList<>();
        Map<String, IPath> outputs = new HashMap<>();
        for (ImportPlan.SourceRoot source : spec.sources) {
            // Roots in the same source set share one output folder, which is made only once; a
            // source set "main" writes to bin/main.
            IPath output = outputs.computeIfAbsent(source.sourceSet, name -> outputFolder(project, name));
            List<IClasspathAttribute> attributes = new ArrayList<>();
            if (source.test) {
                attributes.add(JavaCore.newClasspathAttribute("test", "true"));
            }
            if (source.generated) {
                attributes.add(JavaCore.newClasspathAttribute("optional", "true"));
                attributes.add(JavaCore.newClasspathAttribute("ignore_optional_problems", "true"));
            }

            IPath[] exclusions =
                    source.exclusions.stream()
                            .map(IPath::fromPortableString)
                            .toArray(IPath[]::new);
            classpath.add(
                    JavaCore.newSourceEntry(
                            project.getFolder(source.link).getFullPath(),
                            new IPath[0],
                            exclusions,
                            output,
                            attributes.toArray(new IClasspathAttribute[0])));
        }

        // The JDK, as a classpath container.
        classpath.add(Jdks.containerEntry(spec.java));

        // A project or file that appears twice is added only once, and the first occurrence
        // decides its attributes.
        Set<IPath> added = new HashSet<>();
        for (ImportPlan.Dependency dependency : spec.dependencies) {
            // A project dependency is keyed by its workspace path, such as "/core", and a file by
            // its absolute path, so the two kinds never collide.
            IPath key =
                    dependency.project != null
                            ? IPath.fromOSString("/" + dependency.project)
                            : IPath.fromOSString(dependency.file.getAbsolutePath());
            if (!added.add(key)) {
                continue;
            }

            List<IClasspathAttribute> common = new ArrayList<>();
            // A test dependency is never marked as a module, even if it is one.
            if (dependency.test) {
                common.add(JavaCore.newClasspathAttribute("test", "true"));
            } else if (dependency.module) {
                common.add(JavaCore.newClasspathAttribute("module", "true"));
            }
            IClasspathAttribute[] attributes = common.toArray(new IClasspathAttribute[0]);

            if (dependency.project != null) {

                // Leaves the test code of the other project off the classpath unless it is wanted.
                List<IClasspathAttribute> projectAttributes = new ArrayList<>(Arrays.asList(attributes));
                if (!dependency.testCode) {
                    projectAttributes.add(
                            JavaCore.newClasspathAttribute("without_test_code", "true"));
                }
                // The entry is never exported and does not combine access rules.
                classpath.add(
                        JavaCore.newProjectEntry(
                                IPath.fromOSString("/" + dependency.project),
                                null,
                                false,
                                projectAttributes.toArray(new IClasspathAttribute[0]),
                                false));
                continue;
            }

            IPath sources =
                    dependency.sources == null
                            ? null
                            : IPath.fromOSString(dependency.sources.getAbsolutePath());
            classpath.add(
                    JavaCore.newLibraryEntry(
                            IPath.fromOSString(dependency.file.getAbsolutePath()),
                            sources,
                            null,
                            null,
                            attributes,
                            dependency.exported));
        }

        // The default output is bin/default, which has to be a folder apart from the
        // per-source-set outputs.
        IPath defaultOutput = outputFolder(project, "default");
        IClasspathEntry[] entries = classpath.toArray(new IClasspathEntry[0]);

        // Only sets the classpath when it or the output location has changed.
        if (!Arrays.equals(entries, javaProject.getRawClasspath())
                || !defaultOutput.equals(javaProject.getOutputLocation())) {
            javaProject.setRawClasspath(entries, defaultOutput, progress.split(1));
        }
    }

    /** Links each source folder, and removes the ones that are no longer part of the build. */
    private static void linkSourceFolders(
            IProject project, ImportPlan.Project spec, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, spec.sources.size() + 1);

        // When two roots share a link name the later one wins.
        Map<String, File> links = new HashMap<>();
        for (ImportPlan.SourceRoot source : spec.sources) {
            links.put(source.link, source.dir);
        }

        // Linked folders that the build no longer includes are removed here.
        for (IResource member : project.members()) {
            if (member.isLinked() && !links.containsKey(member.getName())) {
                member.delete(0, progress.split(0));
            }
        }

        for (Map.Entry<String, File> link : links.entrySet()) {
            IFolder folder = project.getFolder(link.getKey());
            URI target = link.getValue().toURI();
            // A link that already points at the same place is left alone; otherwise REPLACE moves
            // it, and ALLOW_MISSING_LOCAL lets the target directory be missing.
            if (folder.exists()
                    && folder.isLinked()
                    && Objects.equals(normalized(folder.getLocationURI()), normalized(target))) {
                continue;
            }

            folder.createLink(target, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, progress.split(1));
        }
    }

    /**
     * Normalises a location, so that {@code C:/a/} and {@code C:/a} are not treated as two
     * locations.
     */
    private static String normalized(URI uri) {
        // A folder with no location gives null, which equals no real target.
        if (uri == null) {
            return null;
        }
        // The URI is normalised first, so "C:/a/./b/" and "C:/a/b" end up the same.
        String s = uri.normalize().toString();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Where the compiled classes end up, for one source set. */
    private static IPath outputFolder(IProject project, String sourceSet) {
        IFolder bin = project.getFolder(OUTPUT_FOLDER);
        IFolder folder = bin.getFolder(sourceSet);
        try {
            if (!bin.exists()) {
                // Both folders are marked derived, so they count as build output and not as
                // source.
                bin.create(IResource.FORCE | IResource.DERIVED, true, null);
            }
            if (!folder.exists()) {
                folder.create(IResource.FORCE | IResource.DERIVED, true, null);
            }
        } catch (CoreException e) {
            // Ignored; the path of the folder is returned either way.
        }
        return folder.getFullPath();
    }
}
