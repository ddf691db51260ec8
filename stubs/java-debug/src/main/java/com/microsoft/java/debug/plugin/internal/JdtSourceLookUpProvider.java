// Stand-in for java-debug's jdtls plugin (com.microsoft.java.debug.plugin): source lookup over the workspace's
// Java source folders, and the classes that hold a source file's lines, from its syntax tree.
package com.microsoft.java.debug.plugin.internal;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;

import com.microsoft.java.debug.core.DebugException;
import com.microsoft.java.debug.core.adapter.ISourceLookUpProvider;

final class JdtSourceLookUpProvider implements ISourceLookUpProvider {

	@Override
	public boolean supportsRealtimeBreakpointVerification() {
		return true;
	}

	/**
	 * For each line, the binary name of the innermost named type around it; "" for a line outside any
	 * type. A line inside an anonymous class counts as its enclosing type's.
	 */
	@Override
	public String[] getFullyQualifiedName(String uri, int[] lines, int[] columns) throws DebugException {
		CompilationUnit unit;
		try {
			ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
			parser.setSource(Files.readString(path(uri)).toCharArray());
			unit = (CompilationUnit) parser.createAST(null);
		} catch (IOException | RuntimeException e) {
			throw new DebugException("Cannot read " + uri + ": " + e, e);
		}
		String[] names = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			int offset = unit.getPosition(lines[i], columns == null || columns[i] < 0 ? 0 : columns[i]);
			names[i] = offset < 0 ? "" : typeAt(unit, offset);
		}
		return names;
	}

	/** The file of the source path (as in a class file, e.g. com/acme/App.java) in a workspace source folder. */
	@Override
	public String getSourceFileURI(String fullyQualifiedName, String sourcePath) {
		if (sourcePath == null) {
			return null;
		}
		try {
			// Only workspace source folders are searched; java-debug also finds sources attached
			// to libraries.
			for (IJavaProject project : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()) {
				for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
					if (root.getKind() == IPackageFragmentRoot.K_SOURCE && root.getResource() != null
							&& root.getResource().getLocation() != null) {
						File file = root.getResource().getLocation().append(sourcePath).toFile();
						if (file.isFile()) {
							return file.toURI().toString();
						}
					}
				}
			}
		} catch (JavaModelException e) {
			// Not found, as for a source outside the workspace.
		}
		return null;
	}

	@Override
	public String getSourceContents(String uri) {
		try {
			return Files.readString(path(uri));
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	private static String typeAt(CompilationUnit unit, int offset) {
		AbstractTypeDeclaration[] innermost = new AbstractTypeDeclaration[1];
		unit.accept(new ASTVisitor() {
			@Override
			public boolean preVisit2(ASTNode node) {
				if (offset < node.getStartPosition() || offset >= node.getStartPosition() + node.getLength()) {
					return false;
				}
				if (node instanceof AbstractTypeDeclaration type) {
					innermost[0] = type;
				}
				// Anonymous classes are not entered, so their lines get the enclosing type's name;
				// java-debug names them as the compiler does, such as App$1.
				return !(node instanceof AnonymousClassDeclaration);
			}
		});
		if (innermost[0] == null) {
			return "";
		}
		String name = innermost[0].getName().getIdentifier();
		for (ASTNode parent = innermost[0].getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof AbstractTypeDeclaration outer) {
				name = outer.getName().getIdentifier() + "$" + name;
			}
		}
		return unit.getPackage() == null ? name : unit.getPackage().getName().getFullyQualifiedName() + "." + name;
	}

	private static Path path(String uri) {
		return uri.startsWith("file:") ? Path.of(URI.create(uri)) : Path.of(uri);
	}
}
