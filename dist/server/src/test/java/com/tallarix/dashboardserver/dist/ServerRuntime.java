/*
 * Copies an assembled server runtime, minus its workspace directory, into a new temporary home and
 * picks a free HTTP port. Tests may then put extra OSGi bundles into its plugins directory, but
 * only before start runs the script as a child process. start passes the port through
 * DASHBOARD_HTTP_PORT and gives the merged stdout and stderr to a daemon thread, which echoes each
 * line and appends it to a shared list. waitFor and countLines read that list under its lock, and
 * close forcibly ends the process and its descendants.
 */
package com.tallarix.dashboardserver.dist;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A copy of the assembled server runtime, started with server.sh as its users start it, with its
 * output collected line by line.
 */
public class ServerRuntime implements AutoCloseable {

	/**
	 * The temporary copy the script runs in; tests read and edit files below it.
	 */
	public final Path home;

	/**
	 * The socket is closed again before the script starts, so the server can bind this port.
	 */
	public final int httpPort;

	private final String script;

	/**
	 * Null until start runs; close checks for this, so an unstarted runtime closes without error.
	 */
	private Process process;

	/**
	 * Every output line so far, in order; its own monitor guards it and is also what waitFor waits
	 * on.
	 */
	private final List<String> lines = new ArrayList<String>();

	/**
	 * The reader thread sets this to false once output ends; it is volatile because waitFor reads
	 * it on the test thread.
	 */
	private volatile boolean reading = true;

	public ServerRuntime() throws IOException {
		this("target/server", "server.sh");
	}

	/**
	 * @param runtimeDir the assembled runtime to copy.
	 * @param script its start script.
	 */
	public ServerRuntime(String runtimeDir, String script) throws IOException {
		this.script = script;
		home = Files.createTempDirectory("dashboard-runtime");
		Path runtime = new File(runtimeDir).toPath();
		try (Stream<Path> files = Files.walk(runtime)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				// relativize gives paths such as workspace/x, so the workspace and everything
				// under it are skipped, and each runtime starts without one.
				if (runtime.relativize(from).startsWith("workspace")) {
					continue;
				}
				Path to = home.resolve(runtime.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					// Files.walk visits a directory before its contents, so the parent already
					// exists; keeping attributes keeps the script executable.
					Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		// Port 0 makes the system choose a free port; only its number is kept.
		try (ServerSocket socket = new ServerSocket(0)) {
			httpPort = socket.getLocalPort();
		}
	}

	public void addBundle(String name, Class<?> activator, String requireBundle) throws IOException {
		addBundle(name, activator, requireBundle, "org.osgi.framework");
	}

	/**
	 * Adds a bundle made of the activator and its inner classes, started by the auto-starter.
	 */
	public void addBundle(String name, Class<?> activator, String requireBundle, String importPackage) throws IOException {
		addBundle(name, activator, requireBundle, importPackage, null);
	}

	/**
	 * @param pluginXml the bundle's plugin.xml, or null.
	 */
	public void addBundle(String name, Class<?> activator, String requireBundle, String importPackage, String pluginXml) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name + ";singleton:=true");
		main.putValue("Bundle-Version", "1.0.0");
		main.putValue("Bundle-Activator", activator.getName());
		main.putValue("Bundle-ActivationPolicy", "lazy");
		main.putValue("Require-Bundle", requireBundle);
		main.putValue("Import-Package", importPackage);
		// For example, tray.probe is written as plugins/tray.probe-1.0.0.jar.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("plugins/" + name + "-1.0.0.jar")), manifest)) {
			if (pluginXml != null) {
				jar.putNextEntry(new JarEntry("plugin.xml"));
				jar.write(pluginXml.getBytes("UTF-8"));
			}
			// For example, a.b.C gives a/b/C.class, read through the class loader of the
			// activator.
			String path = activator.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(path));
			try (InputStream in = activator.getClassLoader().getResourceAsStream(path)) {
				in.transferTo(jar);
			}
			// The trailing $ keeps only nested and anonymous classes of the activator, such as
			// TrayProbe$1.class, and skips other classes in its package.
			String prefix = activator.getName().replace('.', '/') + "$";
			Path dir = new File("target/test-classes").toPath().resolve(activator.getPackage().getName().replace('.', '/'));
			try (Stream<Path> inner = Files.list(dir)) {
				for (Path p : (Iterable<Path>) inner::iterator) {
					// The entry is built from the package name and not from dir, so it always uses
					// forward slashes.
					String entry = activator.getPackage().getName().replace('.', '/') + "/" + p.getFileName();
					if (entry.startsWith(prefix)) {
						jar.putNextEntry(new JarEntry(entry));
						Files.copy(p, jar);
					}
				}
			}
		}
	}

	public void start(String... args) throws IOException {
		start(new HashMap<String, String>(), args);
	}

	/**
	 * @param environment more environment variables for the script.
	 */
	public void start(Map<String, String> environment, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(home.resolve(script).toString());
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// This is set before putAll, so the caller's map can override the port.
		builder.environment().put("DASHBOARD_HTTP_PORT", String.valueOf(httpPort));
		builder.environment().putAll(environment);
		process = builder.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					System.out.println("[server] " + line);
					synchronized (lines) {
						lines.add(line);
						// Wakes a blocked waitFor at once, without waiting for its one-second
						// poll.
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
				// the process ended
			}
			// Reached both at end of stream and after an IOException, so waitFor can stop once all
			// output has been read.
			reading = false;
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits for a line of output that starts with the prefix, and returns it, or null.
	 */
	public String waitFor(String prefix, long seconds) throws InterruptedException {
		// With seconds of 0 the deadline has already passed, so the lines are scanned once and
		// null is returned at once; tests use this to read lines already printed.
		long end = System.currentTimeMillis() + seconds * 1000;
		synchronized (lines) {
			while (true) {
				// Scans from the start each time, so lines printed before the call also match, and
				// the earliest one wins.
				for (String line : lines) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				// Stops early once the process is dead and the reader has finished, since no new
				// line can arrive.
				if (left <= 0 || !process.isAlive() && !reading) {
					return null;
				}
				// The wait releases the lock so the reader can append; the one-second cap makes
				// the loop recheck the process even when no line arrives.
				lines.wait(Math.min(left, 1000));
			}
		}
	}

	public int countLines(String prefix) {
		synchronized (lines) {
			return (int) lines.stream().filter(line -> line.startsWith(prefix)).count();
		}
	}

	public Process process() {
		return process;
	}

	public boolean waitForExit(long seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		if (process != null && process.isAlive()) {
			// Descendants go first, because killing only the script process would leave any child
			// it started running.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			process.waitFor(20, TimeUnit.SECONDS);
		}
	}
}
