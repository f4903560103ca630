package argos;

import argos.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A kernel started as a user starts it: argos.sh in a copy of the folder that the build lays out
 * (target/argos), with its own JMX port, reached over JMX.
 */
public class Kernel implements Closeable {

	public final File home;
	public final File deploy;
	public final int port;
	public final String url;
	public MBeanServerConnection mbeans;
	private final Process process;
	private final JMXConnector connector;

	public Kernel(boolean systemServices, String... config) throws Exception {
		this(systemServices, freePort(), new File[0], config);
	}

	/**
	 * @param systemServices whether the deploy folder holds the system service jars
	 * @param port the JMX port
	 * @param jars service jars in the deploy folder at the start, so they deploy as one batch
	 * @param config lines added to config.properties
	 */
	public Kernel(boolean systemServices, int port, File[] jars, String... config) throws Exception {
		File dist = new File("target/argos");
		// A temp home per kernel keeps its deploy, logs and temp folders apart from other tests.
		home = Files.createTempDirectory("argos").toFile();
		for (String name : new String[] { "argos.jar", "argos.policy", "argos.sh", "config.properties" }) {
			Files.copy(new File(dist, name).toPath(), new File(home, name).toPath());
		}
		deploy = new File(home, "deploy");
		deploy.mkdir();
		if (systemServices) {
			for (File jar : new File(dist, "deploy").listFiles()) {
				Files.copy(jar.toPath(), new File(deploy, jar.getName()).toPath());
			}
		}
		// Copied, not moved, so the same jar can serve several kernels.
		for (File jar : jars) {
			Files.copy(jar.toPath(), new File(deploy, jar.getName()).toPath());
		}
		// Append mode puts these lines after the copied defaults; Properties.load keeps the last
		// value of a key, so they can override it.
		try (FileWriter out = new FileWriter(new File(home, "config.properties"), true)) {
			for (String line : config) {
				out.write(line + "\n");
			}
		}
		this.port = port;
		url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
		// Output goes to a file, so the process never blocks on a full pipe.
		ProcessBuilder builder = new ProcessBuilder("sh", "argos.sh").directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "console.txt"));
		builder.environment().put("ARGOS_JMX_PORT", Integer.toString(port));
		process = builder.start();
		// Connecting before this line is logged could find nothing listening yet.
		waitForLog("Argos micro kernel started successfully");
		connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
		mbeans = connector.getMBeanServerConnection();
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed again before the kernel
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public String log() {
		try {
			// Before the log exists, or while it can't be read, the text is empty, so waits just
			// go on.
			return new String(Files.readAllBytes(new File(home, "logs/argos.log").toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		waitFor(what, condition, 60);
	}

	public void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
		// 1000L keeps the product in long, so large timeouts cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// The failure carries the whole log to show what the kernel did.
				throw new AssertionError("Timed out waiting for " + what + "\n" + log());
			}
			Thread.sleep(100);
		}
	}

	public void waitForLog(String text) throws InterruptedException {
		waitFor("\"" + text + "\" in the log", () -> log().contains(text));
	}

	public boolean isRegistered(String name) {
		try {
			return mbeans.isRegistered(new ObjectName(name));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public void waitForMBean(String name) throws InterruptedException {
		waitFor(name, () -> isRegistered(name));
	}

	/**
	 * Moves the jar into the deploy folder in one step, as a finished copy.
	 */
	public File drop(File jar) throws IOException {
		File target = new File(deploy, jar.getName());
		// On one file system the move is a rename, so the deployer never sees a half-written jar;
		// REPLACE_EXISTING lets a changed jar take the old one's place.
		Files.move(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	public Object get(String mbean, String attribute) throws Exception {
		return mbeans.getAttribute(new ObjectName(mbean), attribute);
	}

	/** The attribute's value, or "" while it can't be read, such as before its MBean is there. */
	public Object poll(String mbean, String attribute) {
		try {
			return get(mbean, attribute);
		} catch (Exception e) {
			return "";
		}
	}

	public Object invoke(String mbean, String operation, Object[] params, String[] signature) throws Exception {
		return mbeans.invoke(new ObjectName(mbean), operation, params, signature);
	}

	/**
	 * Ends the kernel as Ctrl-C does, and waits for its shutdown hook.
	 */
	public void stop() throws InterruptedException {
		try {
			connector.close();
		} catch (IOException e) {
			// the kernel may be gone already
		}
		// destroy asks the process to end normally, so its shutdown hook runs before waitFor
		// returns.
		process.destroy();
		process.waitFor();
	}

	@Override
	public void close() {
		try {
			// Also runs after a test already called stop; a second close and destroy are harmless.
			stop();
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller; the home folder is still removed.
			Thread.currentThread().interrupt();
		}
		Util.cleanDir(home);
	}
}
