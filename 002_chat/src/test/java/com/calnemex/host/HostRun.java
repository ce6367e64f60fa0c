package com.calnemex.host;

import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;

/**
 * Runs the real Eclipse workbench of eclipse/run with the project's bundle, the given extra bundles and a test bundle made
 * here, whose org.eclipse.ui.startup class is the given HostStartup (with its nested classes and superclasses). That class writes what it saw
 * as properties to the file named by the system property {@value #OUT}, then closes the workbench.
 */
public final class HostRun {

	/** The system property naming the file the startup class writes its properties to. */
	public static final String OUT = "host.out";

	/** The first run also assembles the host from Maven Central. */
	private static final long TIMEOUT_SECONDS = 300;

	private HostRun() {
	}

	/**
	 * @param pStartup a HostStartup in the test classes
	 * @param pJvmProps -Dname=value arguments for the workbench JVM
	 * @return the properties the startup class wrote
	 */
	public static Properties run(Class<? extends HostStartup> pStartup, List<String> pJvmProps, Path... pExtraBundles) throws Exception {
		Path tmp = Files.createTempDirectory("hostrun");
		Path bundle = tmp.resolve("bundle");
		for (Class<?> type = pStartup; type != HostStartup.class.getSuperclass(); type = type.getSuperclass()) {
			String pkg = type.getPackageName().replace('.', '/');
			Path from = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(pkg);
			Path to = Files.createDirectories(bundle.resolve("classes").resolve(pkg));
			try (DirectoryStream<Path> classes = Files.newDirectoryStream(from, type.getSimpleName() + "{.class,$*.class}")) {
				for (Path c : classes) Files.copy(c, to.resolve(c.getFileName().toString()));
			}
		}
		Files.createDirectories(bundle.resolve("META-INF"));
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.calnemex.hosttest;singleton:=true\nBundle-Version: 1.0.0\nBundle-ClassPath: classes/\n"
				+ "Require-Bundle: org.eclipse.ui,\n org.eclipse.ui.ide,\n org.eclipse.core.runtime,\n org.eclipse.core.filesystem,\n org.eclipse.jface.text,\n org.eclipse.core.net,\n"
				+ " com.calnemex.security;resolution:=optional\n");
		Files.writeString(bundle.resolve("plugin.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
				+ "\t<extension point=\"org.eclipse.ui.startup\"><startup class=\"" + pStartup.getName() + "\"/></extension>\n</plugin>\n");

		Path out = tmp.resolve("out.properties");
		Path log = tmp.resolve("workbench.log");
		List<String> command = new ArrayList<>(List.of("eclipse/run", "-D" + OUT + "=" + out));
		command.addAll(pJvmProps);
		command.add(bundle.toString());
		for (Path b : pExtraBundles) command.add(b.toString());
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		builder.environment().put("ECLIPSE_CONF", tmp.resolve("configuration").toString());
		builder.environment().put("ECLIPSE_DATA", tmp.resolve("workspace").toString());
		Process process = builder.start();
		// An earlier SWT test of this JVM may have left it owning the X clipboard, which the workbench asks for: this JVM
		// keeps answering while the workbench runs.
		Display display = Display.getDefault();
		boolean dispatch = display.getThread() == Thread.currentThread();
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
		while (!process.waitFor(100, TimeUnit.MILLISECONDS) && System.nanoTime() < end) {
			while (dispatch && display.readAndDispatch()) {
			}
		}
		if (process.isAlive()) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor();
		}
		if (!Files.exists(out)) {
			String text = Files.readString(log);
			throw new IllegalStateException("The workbench wrote nothing (exit " + process.exitValue() + "); its log ends:\n"
					+ text.substring(Math.max(0, text.length() - 6000)));
		}
		Properties seen = new Properties();
		try (Reader reader = Files.newBufferedReader(out)) {
			seen.load(reader);
		}
		try (Stream<Path> files = Files.walk(tmp)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		return seen;
	}
}
