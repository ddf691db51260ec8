/*
 * Stands in for Gradle's own IncrementalCompileTask (module gradle-java-compiler-plugin), which
 * the installation assembled from dev.gradleplugins:gradle-api lacks. Written from what the
 * runtime classes need: JdkTools loads it in an isolated class loader (JDK classes only) and
 * builds it with the javac task and five callbacks. While javac runs it records which classes
 * each source file produces, backs up each class file before javac overwrites it, and reports
 * which classes use which other classes' compile-time constants.
 */
package org.gradle.internal.compiler.java;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.processing.Processor;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.Elements;
import javax.tools.JavaCompiler;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

/** A javac task that reports what Gradle's incremental Java compilation needs. */
public class IncrementalCompileTask implements JavaCompiler.CompilationTask {
    private final JavacTask delegate;
    private final Function<File, Optional<String>> relativize;
    private final Consumer<String> classBackup;
    private final Consumer<Map<String, Set<String>>> sourceClasses;
    private final BiConsumer<String, String> publicDependent;
    private final BiConsumer<String, String> privateDependent;

    public IncrementalCompileTask(JavaCompiler.CompilationTask delegate,
                                  Function<File, Optional<String>> relativize,
                                  Consumer<String> classBackup,
                                  Consumer<Map<String, Set<String>>> sourceClasses,
                                  BiConsumer<String, String> publicDependent,
                                  BiConsumer<String, String> privateDependent) {
        this.delegate = (JavacTask) delegate;
        this.relativize = relativize;
        this.classBackup = classBackup;
        this.sourceClasses = sourceClasses;
        this.publicDependent = publicDependent;
        this.privateDependent = privateDependent;
    }

    /** {@code CompilationTask.addModules} (Java 9+), passed on to javac's task. */
    public void addModules(Iterable<String> moduleNames) {
        try {
            Method addModules = JavaCompiler.CompilationTask.class.getMethod("addModules", Iterable.class);
            addModules.invoke(delegate, moduleNames);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("addModules", e);
        }
    }

    @Override
    public void setProcessors(Iterable<? extends Processor> processors) {
        delegate.setProcessors(processors);
    }

    @Override
    public void setLocale(Locale locale) {
        delegate.setLocale(locale);
    }

    @Override
    public Boolean call() {
        final Map<String, Set<String>> classesBySource = new HashMap<String, Set<String>>();
        final Trees trees = Trees.instance(delegate);
        final Elements elements = delegate.getElements();
        delegate.addTaskListener(new TaskListener() {
            @Override
            public void started(TaskEvent e) {
                if (e.getKind() != TaskEvent.Kind.GENERATE || e.getTypeElement() == null) return;
                String className = elements.getBinaryName(e.getTypeElement()).toString();
                // Before javac writes the class file, so a failed compilation can restore it.
                classBackup.accept(className);
                if (e.getSourceFile() == null || !"file".equals(e.getSourceFile().toUri().getScheme())) return;
                Optional<String> source = relativize.apply(new File(e.getSourceFile().toUri()));
                if (!source.isPresent()) return;
                Set<String> classes = classesBySource.get(source.get());
                if (classes == null) classesBySource.put(source.get(), classes = new LinkedHashSet<String>());
                classes.add(className);
            }

            @Override
            public void finished(TaskEvent e) {
                if (e.getKind() != TaskEvent.Kind.ANALYZE || e.getTypeElement() == null) return;
                TreePath path = trees.getPath(e.getTypeElement());
                if (path != null) new ConstantUses(trees, elements, e.getTypeElement()).scan(path, Boolean.FALSE);
            }
        });
        try {
            return delegate.call();
        } finally {
            sourceClasses.accept(classesBySource);
        }
    }

    /** Reports each use of another class's constant: in code as private, elsewhere as public. */
    private final class ConstantUses extends TreePathScanner<Void, Boolean> {
        private final Trees trees;
        private final Elements elements;
        private final String dependent;

        ConstantUses(Trees trees, Elements elements, TypeElement type) {
            this.trees = trees;
            this.elements = elements;
            this.dependent = elements.getBinaryName(type).toString();
        }

        @Override
        public Void visitMethod(MethodTree node, Boolean inCode) {
            scan(node.getModifiers(), inCode);
            scan(node.getReturnType(), inCode);
            scan(node.getParameters(), inCode);
            scan(node.getDefaultValue(), inCode);
            return scan(node.getBody(), Boolean.TRUE);
        }

        @Override
        public Void visitBlock(BlockTree node, Boolean inCode) {
            return super.visitBlock(node, Boolean.TRUE);
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Boolean inCode) {
            record(inCode);
            return super.visitIdentifier(node, inCode);
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Boolean inCode) {
            record(inCode);
            return super.visitMemberSelect(node, inCode);
        }

        private void record(Boolean inCode) {
            Element element = trees.getElement(getCurrentPath());
            if (element == null || element.getKind() != ElementKind.FIELD) return;
            if (((VariableElement) element).getConstantValue() == null) return;
            Element owner = element.getEnclosingElement();
            if (!(owner instanceof TypeElement)) return;
            String origin = elements.getBinaryName((TypeElement) owner).toString();
            (inCode ? privateDependent : publicDependent).accept(origin, dependent);
        }
    }
}
