// Build step of the stand-in for Eclipse JDT LS: lays out the jdtls/ install folder.
// Usage: java Plugins.java <folder of bundle jars> <stand-in jar> <output folder>
// Copies every bundle to plugins/<Bundle-SymbolicName>_<Bundle-Version>.jar (jars without a
// symbolic name are left out) and writes config_linux/ and config_linux_arm/config.ini.

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class Plugins {

	public static void main(String[] args) throws IOException {
		Path out = Path.of(args[2]);
		Path plugins = out.resolve("plugins");
		Files.createDirectories(plugins);
		List<File> jars = new ArrayList<>(List.of(new File(args[0]).listFiles((d, n) -> n.endsWith(".jar"))));
		jars.add(new File(args[1]));
		TreeMap<String, String> names = new TreeMap<>();
		for (File jar : jars) {
			Attributes main;
			try (JarFile file = new JarFile(jar)) {
				main = file.getManifest() == null ? null : file.getManifest().getMainAttributes();
			}
			String symbolicName = main == null ? null : main.getValue("Bundle-SymbolicName");
			if (symbolicName == null) {
				continue;
			}
			String name = symbolicName.split(";")[0].trim();
			String fileName = name + "_" + main.getValue("Bundle-Version").trim() + ".jar";
			Files.copy(jar.toPath(), plugins.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
			names.put(name, fileName);
		}
		// The framework and the launcher start everything else; they are not in osgi.bundles.
		StringBuilder bundles = new StringBuilder();
		names.forEach((name, fileName) -> {
			if (name.equals("org.eclipse.osgi") || name.equals("org.eclipse.equinox.launcher")) {
				return;
			}
			String start = switch (name) {
				case "org.apache.felix.scr", "org.eclipse.equinox.common" -> "@2:start";
				case "org.eclipse.core.runtime", "org.eclipse.jdt.ls.core" -> "@start";
				default -> "@4";
			};
			bundles.append(bundles.isEmpty() ? "" : ",").append("reference:file:").append(fileName).append(start);
		});
		Properties ini = new Properties();
		ini.setProperty("osgi.bundles", bundles.toString());
		ini.setProperty("osgi.bundles.defaultStartLevel", "4");
		ini.setProperty("eclipse.application", "org.eclipse.jdt.ls.core.id1");
		ini.setProperty("eclipse.product", "org.eclipse.jdt.ls.core.product");
		// Only Linux configurations are written; a JDT LS install also has config_mac and
		// config_win.
		for (String platform : List.of("config_linux", "config_linux_arm")) {
			Files.createDirectories(out.resolve(platform));
			try (Writer writer = Files.newBufferedWriter(out.resolve(platform).resolve("config.ini"), StandardCharsets.ISO_8859_1)) {
				ini.store(writer, "Stand-in for JDT LS");
			}
		}
	}
}
