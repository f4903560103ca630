/*
 * Integration tests that start a real kernel, put service jars into its deploy folder and check
 * over JMX and in the log that the kernel deploys services in dependency order, redeploys and
 * undeploys them, rejects broken ones and passes on notifications. Each test opens a Kernel in
 * try-with-resources, so the process is stopped and its folder removed even when an assertion
 * fails. Most checks wait on log lines or polled attributes, because deployment runs
 * asynchronously in the kernel process.
 */
package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Deploying service jars into a started kernel, as a user does.
 */
public class DeployIT {

	/**
	 * Expected value of Alpha's Summary attribute; it contains "Hello Argos", which matches the
	 * Alpha.greeting=Argos line that the first test adds to config.properties, not the "World"
	 * that alpha is built with.
	 */
	private static final String SUMMARY = "3/40000000000/0.5/x/7/Hello Argos/true/true";

	@Test
	public void deploysServicesInDependencyOrder() throws Exception {
		// The jars are listed out of dependency order on purpose; they are all in the deploy
		// folder at start, so the kernel has to sort the batch itself.
		File[] jars = { TestServices.gamma(), TestServices.beta(), TestServices.delta(), TestServices.alpha("World") };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars, "Alpha.greeting=Argos")) {
			// Gamma depends on alpha and delta, so once gamma has started, every service in the
			// batch should be up.
			kernel.waitForLog("Service gamma was started.");
			assertEquals(SUMMARY, kernel.get("Components:name=Alpha", "Summary"));
			assertTrue(kernel.isRegistered("Classloaders:name=alpha"));
			// Beta's AlphaSummary is Alpha's summary with "/true" appended, which shows that beta
			// reached the running Alpha component.
			assertEquals(SUMMARY + "/true", kernel.get("Components:name=Beta", "AlphaSummary"));
			assertTrue(kernel.isRegistered("BangBang:name=Delta"));
			assertEquals("Hello delta", kernel.get("Components:name=Gamma", "Both"));
			// Gamma has two service dependencies, and the log shows that it was given a chain
			// class loader for them.
			assertTrue(kernel.log().contains("Service gamma using chain classloader."));

			// gamma depends on both: it is stopped and deployed again once.
			List<File> both = List.of(new File("deploy/alpha.jar"), new File("deploy/delta.jar"));
			// The paths are relative, and they resolve against the kernel's working directory,
			// which Kernel sets to its home folder.
			kernel.invoke("Argos:name=ComponentManager", "redeploy", new Object[] { new ArrayList<>(both) }, new String[] { List.class.getName() });
			// Both of gamma's dependencies are redeployed, but the start count only reaches 2, so
			// gamma was restarted once and not once per dependency.
			kernel.waitFor("gamma again", () -> count(kernel.log(), "Service gamma was started.") == 2);
			assertEquals("Hello delta", kernel.get("Components:name=Gamma", "Both"));
			// Exactly one stop of gamma, matching the single restart above.
			assertEquals(1, count(kernel.log(), "Stopped service gamma"));
			assertFalse(kernel.log().contains("Unable to start component Gamma"));
		}
	}

	/** A notification listener that keeps the type and message of each notification. */
	static List<String> listen(Kernel kernel, String mbean) throws Exception {
		// Notifications arrive on the JMX client's threads while the test thread reads the list,
		// so the list must be safe for concurrent use.
		List<String> seen = new CopyOnWriteArrayList<>();
		// Each entry is the type and message joined by a space, for example "SERVICE_STOPPED
		// alpha".
		NotificationListener listener = (Notification n, Object handback) -> seen.add(n.getType() + " " + n.getMessage());
		kernel.mbeans.addNotificationListener(new ObjectName(mbean), listener, null, null);
		return seen;
	}

	/**
	 * Builds a one-class service jar: the deploy.xml wraps the given XML in a service element with
	 * a deploy tag, and the class t.<name> gets the given body with argos.annotation.* imported.
	 */
	private static File component(String service, String name, String xml, String body) throws Exception {
		return TestServices.service(service, """
				<service name="%s" version="1.0">
				  <deploy/>
				  %s
				</service>
				""".formatted(service, xml), "t." + name, "package t;\nimport argos.annotation.*;\npublic class " + name + " {" + body + "}");
	}

	@Test
	public void rejectsBrokenServicesAndStartsTheRest() throws Exception {
		// Four broken cases and one good one: orphan depends on a service that doesn't exist, c1
		// and c2 depend on each other, failing's Bad throws from its init method and depends on
		// Good, and fine has nothing wrong with it.
		File[] jars = {
				component("orphan", "Orphan", "<depend on=\"nowhere\"/><component name=\"Orphan\" class=\"t.Orphan\"/>", ""),
				component("c1", "C1", "<depend on=\"c2\"/><component name=\"C1\" class=\"t.C1\"/>", ""),
				component("c2", "C2", "<depend on=\"c1\"/><component name=\"C2\" class=\"t.C2\"/>", ""),
				new ServiceJar("failing").deployXml("""
						<service name="failing" version="1.0">
						  <deploy/>
						  <component name="Good" class="t.Good"/>
						  <component name="Bad" class="t.Bad"><depend on="Good"/></component>
						</service>
						""").source("t.Good", """
						package t;
						public class Good {
							@argos.annotation.Unload public void unload() throws Exception { new java.io.File("unloaded-Good").createNewFile(); }
						}
						""").source("t.Bad", """
						package t;
						public class Bad {
							@argos.annotation.Init public void init() { throw new IllegalStateException("no"); }
						}
						""").build(),
				component("fine", "Fine", "<component name=\"Fine\" class=\"t.Fine\"/>", "") };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars)) {
			// Fine is the only service that should start, so its start line marks the end of the
			// batch.
			kernel.waitForLog("Service fine was started.");
			String log = kernel.log();
			assertTrue(log.contains("missing dependency nowhere."));
			assertTrue(log.contains("Circle dependency: "));
			assertTrue(log.contains("Unable to run init method on component Bad"));
			// Good had started before Bad failed, so its @Unload method ran and created its marker
			// file in the kernel's working directory, which is the home folder.
			assertTrue("Good is stopped again", new File(kernel.home, "unloaded-Good").exists());
			// No component of a rejected service may stay registered, including Good, which did
			// start.
			for (String name : new String[] { "Orphan", "C1", "C2", "Good", "Bad" }) {
				assertFalse(name, kernel.isRegistered("Components:name=" + name));
			}

			// A jar without deploy.xml is ignored until it changes.
			List<String> seen = listen(kernel, "Argos:name=HotDeployer");
			// The jar holds only readme.txt, with a single zero byte, and has no deploy.xml.
			File empty = kernel.drop(new ServiceJar("empty").file("readme.txt", new byte[1]).build());
			// The deployer's notification message is the jar's absolute path.
			String notLoading = "NOT_LOADING " + empty.getAbsolutePath();
			kernel.waitFor("NOT_LOADING", () -> seen.contains(notLoading));
			// Gives the deployer time to scan the folder again; the count must stay at 1, so an
			// unchanged jar is not reported twice.
			Thread.sleep(2500);
			assertEquals(1, seen.size());
			// Moving the modification time 5 seconds forward makes the jar count as changed, so it
			// is checked again and reported a second time.
			empty.setLastModified(empty.lastModified() + 5000);
			kernel.waitFor("a second NOT_LOADING", () -> seen.size() == 2);
		}
	}

	private static final String TICKER = """
			<service name="ticker" version="1.0">
			  <deploy/>
			  <component name="Ticker" class="t.Ticker"/>
			</service>
			""";

	private static final String TICKER_SOURCE = """
			package t;
			import argos.annotation.*;
			import javax.management.Notification;
			public class Ticker {
				@NotificationSender public argos.proxy.NotificationProxy proxy;
				private int ticks;
				@Execute(0.2) public void tick() { ticks++; proxy.send(new Notification("TICK", "Ticker", ticks)); }
				public int getTicks() { return ticks; }
			}
			""";

	/** A service whose component Listener keeps the types of the notifications it gets. */
	private static File listener(String listen) throws Exception {
		// The listen tags are inserted into the Listener component; the component records each
		// notification type only once, with a trailing space, in its Seen attribute.
		return TestServices.service("listener", """
				<service name="listener" version="1.0">
				  <deploy/>
				  <component name="Listener" class="t.Listener">%s</component>
				</service>
				""".formatted(listen), "t.Listener", """
				package t;
				import argos.annotation.*;
				import javax.management.Notification;
				public class Listener {
					private String seen = "";
					@NotificationHandler public void handle(Notification n) {
						if (!seen.contains(n.getType())) seen += n.getType() + " ";
					}
					public String getSeen() { return seen; }
				}
				""");
	}

	@Test
	public void runsExecuteMethodsAndHandsOnNotifications() throws Exception {
		// The listener listens to Ticker and also to !!ComponentManager, whose service
		// notifications it should receive as well.
		File[] jars = { TestServices.service("ticker", TICKER, "t.Ticker", TICKER_SOURCE),
				listener("<listen to=\"Ticker\"/><listen to=\"!!ComponentManager\"/>") };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars)) {
			kernel.waitForLog("Service listener was started.");
			// At least three ticks show that the @Execute method runs repeatedly, not just once.
			kernel.waitFor("ticks", () -> ticks(kernel) >= 3);
			// Deploying delta makes the component manager send SERVICE_STARTED, which reaches the
			// listener through its second listen tag.
			kernel.drop(TestServices.delta());
			kernel.waitFor("both kinds of notification", () -> seen(kernel).contains("TICK") && seen(kernel).contains("SERVICE_STARTED"));
		}
	}

	@Test
	public void listensToAComponentOfAnotherKernelOnceItIsUp() throws Exception {
		// The port is taken for a second kernel that isn't running yet, so the listener's first
		// attempt to connect to the URL fails.
		int port = Kernel.freePort();
		String url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
		File[] listener = { listener("<listen to=\"Ticker\" url=\"" + url + "\"/>") };
		String[] signature = { String.class.getName() };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), listener)) {
			kernel.waitForLog("Unable to connect to " + url + ", trying later.");
			// Stopping the service must end its retry loop as well; the wait checks that no thread
			// named with the "Worker" prefix is left.
			kernel.invoke("Argos:name=ComponentManager", "stopService", new Object[] { "listener" }, signature);
			kernel.waitFor("the stopped component's retries to end", () -> !hasThread(kernel, "Worker"), 10);
			kernel.invoke("Argos:name=ComponentManager", "startService", new Object[] { "listener.jar" }, signature);
			// After the restart, the connection fails again and a second "trying later." line
			// appears.
			kernel.waitFor("a second try", () -> count(kernel.log(), "trying later.") == 2);
			File[] ticker = { TestServices.service("ticker", TICKER, "t.Ticker", TICKER_SOURCE) };
			// Starting a kernel with Ticker on the reserved port gives the retrying listener
			// something to connect to.
			try (Kernel other = new Kernel(false, port, ticker)) {
				// The longer timeout of 90 seconds leaves room for the listener's retry interval.
				kernel.waitFor("TICK from the other kernel", () -> seen(kernel).contains("TICK"), 90);
				// A JMX client heartbeat thread shows that the kernel holds an open connection to
				// the other kernel.
				assertTrue(hasThread(kernel, "JMX client heartbeat"));
				kernel.invoke("Argos:name=ComponentManager", "stopService", new Object[] { "listener" }, signature);
				// Stopping the listener service has to close that remote connection, which ends
				// the heartbeat thread.
				kernel.waitFor("the connection to the other kernel to close", () -> !hasThread(kernel, "JMX client heartbeat"), 10);
			}
		}
	}

	/**
	 * Reads thread names through a ThreadMXBean proxy over the kernel's JMX connection, so it sees
	 * the threads of the kernel process, not those of the test.
	 */
	private static boolean hasThread(Kernel kernel, String name) {
		try {
			ThreadMXBean threads = ManagementFactory.newPlatformMXBeanProxy(kernel.mbeans, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
			for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
				// getThreadInfo returns null for a thread that ended after its id was fetched, so
				// null entries are skipped; names are matched by prefix.
				if (info != null && info.getThreadName().startsWith(name)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int ticks(Kernel kernel) {
		Object ticks = kernel.poll("Components:name=Ticker", "Ticks");
		// poll returns "" while the MBean can't be read, and that counts as 0 ticks.
		return ticks instanceof Integer ? (Integer) ticks : 0;
	}

	private static String seen(Kernel kernel) {
		// Returns "" until the Listener MBean exists, so contains() checks are safe while it
		// starts.
		return (String) kernel.poll("Components:name=Listener", "Seen");
	}

	@Test
	public void redeploysAChangedServiceAndItsDependents() throws Exception {
		File[] jars = { TestServices.alpha("World"), TestServices.beta() };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars)) {
			kernel.waitForLog("Service beta was started.");
			File changed = TestServices.alpha("Again");
			// The new timestamp is 5 seconds ahead, so the replacement jar counts as changed
			// against the deployed alpha.jar.
			changed.setLastModified(System.currentTimeMillis() + 5000);
			// drop moves the file in one step and replaces the old jar, so the deployer never
			// reads a half-written copy.
			kernel.drop(changed);
			kernel.waitForLog("Deployment done");
			// Beta must pick up the new alpha, whose greeting is "Again".
			kernel.waitFor("the new alpha", () -> kernel.poll("Components:name=Beta", "AlphaSummary").toString().contains("Hello Again"));
			String log = kernel.log();
			// Beta depends on alpha, so it must be stopped first.
			assertTrue(log.indexOf("Stopped service beta") < log.indexOf("Stopped service alpha"));
		}
	}

	@Test
	public void undeploysARemovedServiceAfterItsDependents() throws Exception {
		File[] jars = { TestServices.alpha("World"), TestServices.beta() };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars)) {
			kernel.waitForLog("Service beta was started.");
			// The temp folder holds two entries while alpha and beta are deployed; once both are
			// stopped it must be empty.
			assertEquals(2, new File(kernel.home, "temp").list().length);
			new File(kernel.deploy, "alpha.jar").delete();
			kernel.waitForLog("Stopped service alpha");
			String log = kernel.log();
			assertTrue(log.indexOf("Stopped service beta") < log.indexOf("Stopped service alpha"));
			// Removing alpha also unloads beta, and the @Unload marker files of both components
			// show it.
			assertTrue(new File(kernel.home, "unloaded-Alpha").exists());
			assertTrue(new File(kernel.home, "unloaded-Beta").exists());
			assertFalse(kernel.isRegistered("Components:name=Alpha"));
			assertFalse(kernel.isRegistered("Classloaders:name=alpha"));
			assertEquals(0, new File(kernel.home, "temp").list().length);
		}
	}

	/**
	 * Counts the occurrences of text: splitting with limit -1 keeps empty trailing pieces, so
	 * "aXbX" split on "X" gives ["a","b",""], 3 pieces, 2 occurrences; Pattern.quote makes dots
	 * and other symbols match literally.
	 */
	private static int count(String log, String text) {
		return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void restartsAndStopsADependentDeployedAfterItsParentRuns() throws Exception {
		// Only alpha is there at start, and beta is dropped in later, so beta is deployed after
		// its parent is already running.
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), new File[] { TestServices.alpha("World") })) {
			kernel.waitForLog("Service alpha was started.");
			kernel.drop(TestServices.beta());
			kernel.waitForLog("Service beta was started.");
			String[] signature = { String.class.getName() };
			kernel.invoke("Argos:name=ComponentManager", "stopService", new Object[] { "beta" }, signature);
			kernel.invoke("Argos:name=ComponentManager", "startService", new Object[] { "beta.jar" }, signature);
			// Stopping and starting beta by hand brings its start count to 2.
			kernel.waitFor("beta again", () -> count(kernel.log(), "Service beta was started.") == 2);
			File changed = TestServices.alpha("Again");
			changed.setLastModified(System.currentTimeMillis() + 5000);
			kernel.drop(changed);
			kernel.waitFor("beta on the new alpha", () -> kernel.poll("Components:name=Beta", "AlphaSummary").toString().contains("Hello Again"));
			// Waits for the fourth "Deployment done", the one for the changed alpha, before
			// counting beta's starts.
			kernel.waitFor("the redeployment", () -> count(kernel.log(), "Deployment done") == 4);
			// The third start of beta shows that redeploying alpha restarted beta, even though
			// beta was last started by hand.
			assertEquals(3, count(kernel.log(), "Service beta was started."));
			// Removing alpha must also take beta down, which leaves neither component registered.
			new File(kernel.deploy, "alpha.jar").delete();
			kernel.waitFor("alpha to stop", () -> !kernel.isRegistered("Components:name=Alpha"));
			assertFalse(kernel.isRegistered("Components:name=Beta"));
		}
	}

	@Test
	public void stopsEveryServiceOnShutdown() throws Exception {
		File[] jars = { TestServices.alpha("World"), TestServices.beta() };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars)) {
			kernel.waitForLog("Service beta was started.");
			// stop ends the process the way Ctrl-C does, so the checks below see what the shutdown
			// hook left behind.
			kernel.stop();
			assertTrue(new File(kernel.home, "unloaded-Alpha").exists());
			assertTrue(new File(kernel.home, "unloaded-Beta").exists());
			// The shutdown hook removes the temp folder after it has unloaded both services.
			assertFalse(new File(kernel.home, "temp").exists());
		}
	}
}
