/*
 * Tests reading a service jar's deploy.xml into ServiceMetaInfo and its ComponentMetaInfo entries,
 * including Config properties overriding attribute values, and the InformationMissingException
 * raised for incomplete descriptors.
 */
package argos.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argos.ServiceJar;
import argos.config.Config;

import java.util.Arrays;

import org.junit.Test;

/**
 * Reading deploy.xml into ServiceMetaInfo and ComponentMetaInfo.
 */
public class DeployDescriptorTest {

	@Test
	public void readsServicesAndComponents() throws Exception {
		// Config properties keyed "<component>.<attribute>" beat deploy.xml: Reader.size 20
		// replaces 10. For the !!Bang component the key is BangBang.Bang, so !! maps to BangBang.
		Config.getInstance().getProperties().put("Reader.size", "20");
		Config.getInstance().getProperties().put("BangBang.Bang.mode", "fast");
		ServiceMetaInfo service = new ServiceMetaInfo(new ServiceJar("reader").deployXml("""
				<service name="reader" version="2.5">
				  <deploy remote="http://example.invalid/reader.jar"/>
				  <depend on="base"/>
				  <component name="Reader" class="r.Reader">
				    <attribute name="size" value="10"/>
				    <attribute name="colour" value="red"/>
				    <listen to="Writer"/>
				    <listen to="Writer"/>
				    <listen to="!!ComponentManager"/>
				    <listen to="Far" url="service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi"/>
				    <depend on="Store"/>
				  </component>
				  <component name="!!Bang" class="r.Bang">
				    <attribute name="mode" value="slow"/>
				  </component>
				</service>
				""").build());
		assertEquals("reader", service.getName());
		assertEquals(2.5, service.getVersion(), 0);
		assertEquals("http://example.invalid/reader.jar", service.getRemoteFile());
		assertEquals(Arrays.asList("base"), service.getDependencies());

		ComponentMetaInfo reader = service.getComponentMetaInfo("Reader");
		assertEquals("r.Reader", reader.getClassName());
		assertEquals("20", reader.getAttributeValues().get(0).getValue());
		assertEquals("red", reader.getAttributeValues().get(1).getValue());
		// Local listen entries keep their order and their duplicates, while the entry with a url
		// is left out of this list.
		assertEquals(Arrays.asList("Writer", "Writer", "!!ComponentManager"), reader.getListenTo());
		// The remote listen is stored as its url followed by the listened-to component's object
		// name, Components:name=Far.
		assertEquals(Arrays.asList("service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi", "Components:name=Far"),
				reader.getListenToRemote());
		assertEquals("fast", service.getComponentMetaInfo("!!Bang").getAttributeValues().get(0).getValue());
	}

	@Test
	public void reportsMissingInformation() throws Exception {
		// A jar with files but no deploy.xml fails on the missing descriptor itself.
		assertMissing(new ServiceJar("nodescriptor").file("a.txt", new byte[1]), "Deploy descriptor (deploy.xml) is missing");
		assertMissing(new ServiceJar("noname").deployXml("<service version=\"1\"><deploy/></service>"), "The service name is missing");
		// Zero deploy tags and two deploy tags give the same error, so the reader demands exactly
		// one.
		assertMissing(new ServiceJar("nodeploy").deployXml("<service name=\"s\" version=\"1\"/>"), "ONE deploy tag");
		assertMissing(new ServiceJar("twodeploys").deployXml("<service name=\"s\" version=\"1\"><deploy/><deploy/></service>"),
				"ONE deploy tag");
	}

	private static void assertMissing(ServiceJar jar, String message) throws Exception {
		try {
			new ServiceMetaInfo(jar.build());
			fail(message);
		} catch (InformationMissingException e) {
			// Only part of the message has to match, and the full message is shown if it doesn't.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
