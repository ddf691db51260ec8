// Stand-in for Eclipse JDT LS: file URIs in the form clients send them.
package org.eclipse.jdt.ls.core.internal;

import java.net.URI;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	/** The URI as text with {@code file:///}, where Java writes {@code file:/}. */
	public static String fixURI(URI uri) {
		if (uri == null) {
			return null;
		}
		return uri.toString().replaceFirst("^file:/+", "file:///");
	}
}
