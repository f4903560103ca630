/*
 * Tests how DynamicProxy builds a JMX MBean from a plain component object. Getters, is-getters and
 * setters become attributes and the other public methods become operations, while annotations
 * supply descriptions and impact and decide which members are hidden. The nested classes are
 * fixtures. attributes indexes the attribute infos by name and fails on duplicates, so a getter
 * and setter pair must merge into one entry.
 */
package argos.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.Instrument;
import argos.annotation.NotificationSender;
import argos.annotation.RemoveInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;

import org.junit.Test;

/**
 * How DynamicProxy maps a component's methods to MBean attributes and operations.
 */
public class DynamicProxyTest {

	@Description("A bean")
	public static class Bean {
		/**
		 * The proxy fills this field with itself, as the first test checks with assertSame.
		 */
		@NotificationSender
		public NotificationProxy proxy;
		private int size = 1;
		private boolean on = true;

		@Description("The size")
		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public boolean isOn() {
			return on;
		}

		/**
		 * A setter without a getter yields the write-only attribute Limit.
		 */
		public void setLimit(long limit) {
		}

		/**
		 * The two add overloads carry different impacts and become two operations, told apart only
		 * by signature.
		 */
		@Impact(Impact.INFO)
		public String add(String a, int b) {
			return a + b;
		}

		@Impact(Impact.ACTION)
		public String add(String a) {
			return a + "!";
		}

		/**
		 * Hidden from JMX; it is not among the two operations the test expects.
		 */
		@RemoveInstrumentation
		public void hidden() {
		}
	}

	@RemoveInstrumentation
	public static class Closed {
		@Instrument
		public int getOpen() {
			return 1;
		}

		public int getShut() {
			return 2;
		}
	}

	public static class Odd {
		/**
		 * A getter returning void can't be a JMX attribute, so the proxy leaves it out instead of
		 * failing.
		 */
		public void getNothing() {
		}
	}

	private static Map<String, MBeanAttributeInfo> attributes(DynamicProxy proxy) {
		Map<String, MBeanAttributeInfo> map = new HashMap<>();
		for (MBeanAttributeInfo info : proxy.getMBeanInfo().getAttributes()) {
			assertFalse("one entry per attribute: " + info.getName(), map.containsKey(info.getName()));
			map.put(info.getName(), info);
		}
		return map;
	}

	@Test
	public void mapsGettersAndSettersToAttributes() throws Exception {
		Bean bean = new Bean();
		DynamicProxy proxy = new DynamicProxy("bean", bean, true);
		Map<String, MBeanAttributeInfo> attributes = attributes(proxy);
		// Size, On and Limit; the getSize and setSize pair counts once.
		assertEquals(3, attributes.size());
		MBeanAttributeInfo size = attributes.get("Size");
		assertTrue(size.isReadable() && size.isWritable());
		assertEquals("The size", size.getDescription());
		// isOn maps to a boolean attribute flagged as an is-getter.
		assertTrue(attributes.get("On").isIs());
		assertFalse(attributes.get("Limit").isReadable());

		proxy.setAttribute(new Attribute("Size", 5));
		assertEquals(5, proxy.getAttribute("Size"));
		assertEquals(true, proxy.getAttribute("On"));
		try {
			// A write-only attribute can't be read through the proxy.
			proxy.getAttribute("Limit");
			fail();
		} catch (AttributeNotFoundException e) {
			// expected
		}
		assertSame(proxy, bean.proxy);
	}

	@Test
	public void leavesOutAttributesThatJmxRejects() {
		assertTrue(attributes(new DynamicProxy("odd", new Odd(), true)).isEmpty());
	}

	@Test
	public void mapsOtherMethodsToOperationsCalledByExactSignature() throws Exception {
		DynamicProxy proxy = new DynamicProxy("ops", new Bean(), true);
		List<String> operations = new ArrayList<>();
		for (MBeanOperationInfo info : proxy.getMBeanInfo().getOperations()) {
			operations.add(info.getName() + "/" + info.getSignature().length + "/" + info.getImpact());
		}
		assertEquals(2, operations.size());
		assertTrue(operations.contains("add/2/" + MBeanOperationInfo.INFO));
		assertTrue(operations.contains("add/1/" + MBeanOperationInfo.ACTION));

		assertEquals("a1", proxy.invoke("add", new Object[] { "a", 1 }, new String[] { "java.lang.String", "int" }));
		assertEquals("a!", proxy.invoke("add", new Object[] { "a" }, new String[] { "java.lang.String" }));
		// invoke needs the exact declared parameter types. Integer where int is declared, or an
		// empty signature, matches no overload and ends in MBeanException.
		for (String[] signature : new String[][] { { "java.lang.String", "java.lang.Integer" }, {} }) {
			try {
				proxy.invoke("add", new Object[signature.length], signature);
				fail();
			} catch (MBeanException e) {
				// expected
			}
		}
	}

	@Test
	public void exposesOnlyInstrumentedMethodsOfARemovedClass() {
		Map<String, MBeanAttributeInfo> attributes = attributes(new DynamicProxy("closed", new Closed(), true));
		assertEquals(1, attributes.size());
		assertTrue(attributes.containsKey("Open"));
	}
}
