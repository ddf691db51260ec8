// Stand-in for Eclipse JDT LS: between Java model elements and client URIs and locations.
package org.eclipse.jdt.ls.core.internal;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.SourceRange;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public final class JDTUtils {

	private JDTUtils() {
	}

	/** The file URI of the unit, or null when it has no file. */
	public static String toURI(ICompilationUnit cu) {
		IResource resource = cu.getResource();
		return resource == null ? null : ResourceUtils.fixURI(resource.getLocationURI());
	}

	/** The compilation unit of a workspace file at the URI, or null when there is none. */
	public static ICompilationUnit resolveCompilationUnit(String uri) {
		URI location;
		try {
			location = URI.create(uri);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
		if (!"file".equals(location.getScheme())) {
			return null;
		}
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location)) {
			if (JavaCore.create(file) instanceof ICompilationUnit cu) {
				return cu;
			}
		}
		return null;
	}

	/** Where the element's name lies in its source file; null for elements without source in the workspace. */
	public static Location toLocation(IJavaElement element) throws JavaModelException {
		ICompilationUnit unit = (ICompilationUnit) element.getAncestor(IJavaElement.COMPILATION_UNIT);
		if (unit == null || !(element instanceof ISourceReference reference) || toURI(unit) == null) {
			return null;
		}
		ISourceRange range = reference.getNameRange();
		if (!SourceRange.isAvailable(range)) {
			range = reference.getSourceRange();
		}
		String source = unit.getSource();
		if (!SourceRange.isAvailable(range) || source == null) {
			return null;
		}
		return new Location(toURI(unit), new Range(position(source, range.getOffset()),
				position(source, range.getOffset() + range.getLength())));
	}

	/** The line and character of an offset in the text. */
	static Position position(String text, int offset) {
		int line = 0;
		int lineStart = 0;
		for (int i = 0; i < Math.min(offset, text.length()); i++) {
			// Only '\n' ends a line here; JDT LS works through an Eclipse document, which also
			// counts a lone '\r'.
			if (text.charAt(i) == '\n') {
				line++;
				lineStart = i + 1;
			}
		}
		return new Position(line, Math.max(0, offset - lineStart));
	}
}
