// Stand-in for Eclipse JDT LS: the server's log. Lines go to standard error, which the engine
// passes on to its log; standard output carries the protocol.
package org.eclipse.jdt.ls.core.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class JavaLanguageServerPlugin {

	private JavaLanguageServerPlugin() {
	}

	public static void logInfo(String message) {
		log("INFO", message, null);
	}

	public static void logError(String message) {
		log("ERROR", message, null);
	}

	public static void logException(String message, Throwable e) {
		log("ERROR", message, e);
	}

	private static void log(String level, String message, Throwable e) {
		StringWriter text = new StringWriter();
		text.append("jdtls ").append(level).append(": ").append(message).append('\n');
		if (e != null) {
			e.printStackTrace(new PrintWriter(text));
		}
		// JDT LS also sends these as window/logMessage.
		System.err.print(text);
		System.err.flush();
	}
}
