package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Deploying service jars into a started kernel, as a user does.
 */
public class DeployIT {

	private static final String SUMMARY = "3/40000000000/0.5/x/7/Hello Argos/true";

	@Test
	public void deploysServicesInDependencyOrder() throws Exception {
		File[] jars = { TestServices.gamma(), TestServices.beta(), TestServices.delta(), TestServices.alpha("World") };
		try (Kernel kernel = new Kernel(false, Kernel.freePort(), jars, "Alpha.greeting=Argos")) {
			kernel.waitForLog("Service gamma was started.");
			assertEquals(SUMMARY, kernel.get("Components:name=Alpha", "Summary"));
			assertTrue(kernel.isRegistered("Classloaders:name=alpha"));
			assertEquals(SUMMARY + "/true", kernel.get("Components:name=Beta", "AlphaSummary"));
			assertTrue(kernel.isRegistered("BangBang:name=Delta"));
			assertEquals("Hello delta", kernel.get("Components:name=Gamma", "Both"));
			assertTrue(kernel.log().contains("Service gamma using chain classloader."));
		}
	}
}
