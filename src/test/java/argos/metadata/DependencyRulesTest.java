/*
 * Tests the dependency wiring that ComponentManager relies on, using ServiceMetaInfo objects read
 * from small generated jars. service writes a deploy.xml from compact arguments, and wire links
 * each service against the whole list. The tests then check cycle finding, the order
 * Collections.sort gives through compareTo, unlinking, and the error for an unknown dependency.
 */
package argos.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argos.ServiceJar;
import argos.util.graph.Graph;
import argos.util.graph.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Wiring, cycle finding and start order of services and components, as ComponentManager uses them.
 */
public class DependencyRulesTest {

	/** A service with the given service dependencies and components ("name" or "name>dependency"). */
	static ServiceMetaInfo service(String name, String[] depends, String... components) throws Exception {
		// Each service gets the same version and one deploy tag, which the descriptor reader
		// requires; every component uses class x.C, since only names and dependencies matter here.
		StringBuilder xml = new StringBuilder("<service name=\"" + name + "\" version=\"1.0\"><deploy/>");
		for (String depend : depends) {
			xml.append("<depend on=\"").append(depend).append("\"/>");
		}
		for (String component : components) {
			// A spec such as "A>B" splits into component A with a dependency on B; a spec without
			// > gives a component with no dependency.
			String[] parts = component.split(">");
			xml.append("<component name=\"").append(parts[0]).append("\" class=\"x.C\">");
			if (parts.length > 1) {
				xml.append("<depend on=\"").append(parts[1]).append("\"/>");
			}
			xml.append("</component>");
		}
		// The ! characters are removed only from the jar name; the service name in the XML keeps
		// its !! prefix.
		return new ServiceMetaInfo(new ServiceJar(name.replace("!", "")).deployXml(xml + "</service>").build());
	}

	static List<ServiceMetaInfo> wire(ServiceMetaInfo... services) throws Exception {
		// Copied into an ArrayList so callers can sort it in place. setupDependencies sees the
		// full list for every service, so a dependency declared before its target still resolves.
		List<ServiceMetaInfo> list = new ArrayList<>(Arrays.asList(services));
		for (ServiceMetaInfo service : list) {
			service.setupDependencies(list);
		}
		return list;
	}

	private static List<String> names(List<? extends Node> nodes) {
		List<String> names = new ArrayList<>();
		for (Node node : nodes) {
			names.add(node.getName());
		}
		return names;
	}

	@Test
	public void findsACycleAndNoneInADiamond() throws Exception {
		String[] none = {};
		List<ServiceMetaInfo> cycle = wire(service("free", none), service("a", new String[] { "b" }),
				service("b", new String[] { "c" }), service("c", new String[] { "a" }));
		// The circle is reported starting at a, in dependency order, and the unrelated free
		// service is left out.
		List<Node> circle = Graph.findCircle(cycle);
		assertEquals(Arrays.asList("a", "b", "c"), names(circle));
		assertEquals("Circle dependency: a --> b --> c --> a", CircleException.createExceptionMessage(circle));

		List<ServiceMetaInfo> diamond = wire(service("top", new String[] { "l", "r" }), service("l", new String[] { "base" }),
				service("r", new String[] { "base" }), service("base", none));
		// top reaches base by two paths without any cycle, so findCircle returns null.
		assertNull(Graph.findCircle(diamond));
	}

	@Test
	public void startsEachNodeAfterWhatItDependsOn() throws Exception {
		String[] none = {};
		List<ServiceMetaInfo> services = wire(service("a", new String[] { "b" }), service("b", new String[] { "c" }),
				service("!!sys", none), service("m", none), service("c", none),
				service("comps", none, "A>B", "B>C", "C"));
		// Sorting puts the system service !!sys first and each service after those it depends on;
		// m has no links and its place is not checked.
		Collections.sort(services);
		List<String> order = names(services);
		assertEquals("!!sys", order.get(0));
		assertTrue(order.indexOf("c") < order.indexOf("b"));
		assertTrue(order.indexOf("b") < order.indexOf("a"));

		List<ComponentMetaInfo> components = services.get(order.indexOf("comps")).getComponentMetaInfo();
		Collections.sort(components);
		// The chain A>B, B>C means C has no dependency and starts first.
		assertEquals(Arrays.asList("C", "B", "A"), names(components));
	}

	@Test
	public void startsAServiceAfterTheServicesOfItsComponentsDependencies() throws Exception {
		String[] none = {};
		// a's component Listener depends on Ticker, which lives in z, so sorting puts z before a
		// even though neither service names the other.
		List<ServiceMetaInfo> services = wire(service("a", none, "Listener>Ticker"), service("z", none, "Ticker"));
		Collections.sort(services);
		assertEquals(Arrays.asList("z", "a"), names(services));
	}

	@Test
	public void resetDropsTheLinksBothWays() throws Exception {
		String[] none = {};
		List<ServiceMetaInfo> services = wire(service("a", new String[] { "b" }, "A>B"), service("b", none, "B"));
		ServiceMetaInfo b = services.get(1);
		// Resetting b must clear the link at both ends: a's outgoing list, and the incoming lists
		// of b and of its component B.
		b.resetDependencies();
		assertTrue(services.get(0).getThisDependsOn().isEmpty());
		assertTrue(b.dependsOnThis.isEmpty());
		assertTrue(b.getComponentMetaInfo().get(0).dependsOnThis.isEmpty());
	}

	@Test
	public void refusesAMissingDependency() throws Exception {
		try {
			wire(service("lonely", new String[] { "nowhere" }));
			fail();
		} catch (DependencyMissingException e) {
			// The message names the missing target followed by a period, for service and component
			// dependencies alike.
			assertEquals("missing dependency nowhere.", e.getMessage());
		}
		try {
			wire(service("comp", new String[0], "A>Nowhere"));
			fail();
		} catch (DependencyMissingException e) {
			assertEquals("missing dependency Nowhere.", e.getMessage());
		}
	}
}
