/*
 * Integration tests that drive a started kernel over JMX: stopping and starting services through
 * ComponentManager, reading and changing the kernel's own MBeans, and reaching component
 * attributes and overloaded operations by their exact signatures.
 */
package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Managing a started kernel and its components over JMX.
 */
public class JmxIT {

	/**
	 * The type name that JMX signatures use for String parameters.
	 */
	private static final String STRING = String.class.getName();

	@Test
	public void stopsAndStartsServices() throws Exception {
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), new File[] { TestServices.alpha("World") })) {
			kernel.waitForLog("Service alpha was started.");
			List<String> seen = DeployIT.listen(kernel, "Argos:name=ComponentManager");
			// stopService takes the service name and returns true; the MBean is already gone when
			// the call returns, so no wait is needed.
			assertEquals(true, kernel.invoke("Argos:name=ComponentManager", "stopService", new Object[] { "alpha" }, new String[] { STRING }));
			assertFalse(kernel.isRegistered("Components:name=Alpha"));
			kernel.waitFor("SERVICE_STOPPED", () -> seen.contains("SERVICE_STOPPED alpha"));
			// Waits through further scans of the deploy folder; alpha.jar is still in it, and the
			// hot deployer must not start the stopped service again.
			Thread.sleep(2500);
			assertFalse("a stopped service stays stopped", kernel.isRegistered("Components:name=Alpha"));
			// startService takes the jar's file name, not the service name that stopService takes.
			assertEquals(true, kernel.invoke("Argos:name=ComponentManager", "startService", new Object[] { "alpha.jar" }, new String[] { STRING }));
			// Registration happens asynchronously after startService returns, so the test waits
			// for the MBean.
			kernel.waitForMBean("Components:name=Alpha");
			kernel.waitFor("SERVICE_STARTED", () -> seen.contains("SERVICE_STARTED alpha"));
			assertEquals(true, kernel.invoke("Argos:name=NamingService", "isComponentLoaded", new Object[] { "Alpha" }, new String[] { STRING }));
		}
	}

	@Test
	public void managesTheKernelsOwnMBeans() throws Exception {
		try (Kernel kernel = new Kernel(false)) {
			// The line is appended to the file, and the kernel sees it only after Config.load
			// reads the file again.
			try (FileWriter out = new FileWriter(new File(kernel.home, "config.properties"), true)) {
				out.write("added=later\n");
			}
			kernel.invoke("Argos:name=Config", "load", new Object[0], new String[0]);
			assertEquals("later", kernel.invoke("Argos:name=Config", "lookup", new Object[] { "added" }, new String[] { STRING }));
			assertEquals("deploy", kernel.get("Argos:name=HotDeployer", "Directory"));
			// SleepTime is writable over JMX, and the new value reads back as 250.
			kernel.mbeans.setAttribute(new ObjectName("Argos:name=HotDeployer"), new Attribute("SleepTime", 250));
			assertEquals(250, kernel.get("Argos:name=HotDeployer", "SleepTime"));
			assertEquals(false, kernel.invoke("Argos:name=NamingService", "isComponentLoaded", new Object[] { "Alpha" }, new String[] { STRING }));
		}
	}

	@Test
	public void reachesComponentAttributesAndOperations() throws Exception {
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), new File[] { TestServices.alpha("World") })) {
			kernel.waitForLog("Service alpha was started.");
			ObjectName alpha = new ObjectName("Components:name=Alpha");
			kernel.mbeans.setAttribute(alpha, new Attribute("Greeting", "JMX"));
			assertEquals("JMX", kernel.mbeans.getAttribute(alpha, "Greeting"));
			// shout has overloads, and the signature selects one: ("hi") gives "HI!" and ("hi", 2)
			// with "int" gives "hihi".
			assertEquals("HI!", kernel.mbeans.invoke(alpha, "shout", new Object[] { "hi" }, new String[] { STRING }));
			assertEquals("hihi", kernel.mbeans.invoke(alpha, "shout", new Object[] { "hi", 2 }, new String[] { STRING, "int" }));
			try {
				// The int overload is not matched through the Integer wrapper type, so the call
				// fails with an MBeanException.
				kernel.mbeans.invoke(alpha, "shout", new Object[] { "hi", 2 }, new String[] { STRING, Integer.class.getName() });
				fail("the signature must match exactly");
			} catch (MBeanException e) {
				// expected
			}
		}
	}
}
