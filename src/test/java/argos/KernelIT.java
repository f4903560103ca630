/*
 * Starts a kernel without services and checks that it logs its start, registers its five Argos
 * MBeans, answers Config lookups, and creates a temp folder that its shutdown hook removes again.
 */
package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class KernelIT {

	@Test
	public void startsAndAnswersOverJmx() throws Exception {
		try (Kernel kernel = new Kernel(false)) {
			assertTrue(kernel.log().contains("Argos micro kernel started successfully"));
			for (String name : new String[] { "Console", "Config", "ComponentManager", "NamingService", "HotDeployer" }) {
				assertTrue(name, kernel.isRegistered("Argos:name=" + name));
			}
			assertEquals("deploy", kernel.invoke("Argos:name=Config", "lookup", new Object[] { "deployFolder" },
					new String[] { String.class.getName() }));
			assertTrue(new File(kernel.home, "temp").isDirectory());
			kernel.stop();
			// The check runs after stop, because the shutdown hook runs only when the process
			// ends.
			assertFalse("the shutdown hook removes the temp folder", new File(kernel.home, "temp").exists());
		}
	}
}
