/*
 * Integration tests that build service jars with ServiceJar, start a Kernel on them and check the
 * system services they depend on: the Hibernate-backed Derby database and the Jetty web server.
 * Each test opens the kernel in try-with-resources, so it is closed even when an assertion fails.
 * Each test waits on log lines or polled conditions before asserting, then stops the kernel and
 * checks that the system service's network endpoint goes away with it. The get helper is the
 * shared HTTP probe; it turns any non-200 status or I/O failure into null, so polling lambdas can
 * compare its result directly.
 */
package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The system services, deployed from the service jars that the build lays in the deploy folder.
 */
public class SystemServicesIT {

	/**
	 * Fully qualified type name used in JMX invoke signatures wherever an operation takes one
	 * String, such as Shop.add and ComponentManager.startService.
	 */
	private static final String STRING = String.class.getName();

	@Test
	public void savesAndReadsMappedObjectsInTheServicesDerbyDatabase() throws Exception {
		// Shop depends on the !!Hibernate system service, ships a mapping for shop.Item next to
		// the class, and gets sessions through Hibernate.getSession with its own injected service
		// metadata. add writes one row per call in its own transaction, and names reads the rows
		// back ordered by id, joined by single spaces.
		File shop = new ServiceJar("shop").deployXml("""
				<service name="shop" version="1.0">
				  <deploy/>
				  <depend on="!!Hibernate"/>
				  <component name="Shop" class="shop.Shop"/>
				</service>
				""").file("shop/Item.hbm.xml", """
				<?xml version="1.0"?>
				<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
				  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
				<hibernate-mapping>
				  <class name="shop.Item" table="ITEM">
				    <id name="id" type="long"><generator class="increment"/></id>
				    <property name="name" type="string"/>
				  </class>
				</hibernate-mapping>
				""".getBytes()).source("shop.Item", """
				package shop;
				public class Item {
					private Long id; private String name;
					public Long getId() { return id; } public void setId(Long id) { this.id = id; }
					public String getName() { return name; } public void setName(String name) { this.name = name; }
				}
				""").source("shop.Shop", """
				package shop;
				import argos.annotation.*;
				import argos.bangbang.hibernate.Hibernate;
				import org.hibernate.Session;
				public class Shop {
					@ServiceMeta public argos.metadata.ServiceMetaInfo meta;
					@Impact(Impact.ACTION) public void add(String name) {
						Session session = Hibernate.getSession(meta);
						session.beginTransaction();
						Item item = new Item(); item.setName(name);
						session.save(item);
						session.getTransaction().commit();
						session.close();
					}
					@Impact(Impact.INFO) public String names() {
						Session session = Hibernate.getSession(meta);
						StringBuilder names = new StringBuilder();
						for (Object item : session.createQuery("from Item order by id").list()) names.append(((Item) item).getName()).append(' ');
						session.close();
						return names.toString().trim();
					}
				}
				""").build();
		// Bad also depends on !!Hibernate, but its mapping names bad.Missing, a class its sources
		// don't define. open returns the simple class name of any RuntimeException thrown while
		// opening a session, so the failure can be checked through JMX as a plain string.
		File bad = new ServiceJar("bad").deployXml("""
				<service name="bad" version="1.0">
				  <deploy/>
				  <depend on="!!Hibernate"/>
				  <component name="Bad" class="bad.Bad"/>
				</service>
				""").file("Missing.hbm.xml", """
				<?xml version="1.0"?>
				<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
				  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
				<hibernate-mapping>
				  <class name="bad.Missing"><id name="id" type="long"/></class>
				</hibernate-mapping>
				""".getBytes()).source("bad.Bad", """
				package bad;
				import argos.annotation.*;
				import argos.bangbang.hibernate.Hibernate;
				public class Bad {
					@ServiceMeta public argos.metadata.ServiceMetaInfo meta;
					@Impact(Impact.INFO) public String open() {
						try {
							Hibernate.getSession(meta).close();
							return "open";
						} catch (RuntimeException e) {
							return e.getClass().getSimpleName();
						}
					}
				}
				""").build();
		// Both jars are given at construction, and Kernel.freePort is called twice: one port is
		// the kernel's second argument, the other is set as the Jetty httpPort property.
		try (Kernel kernel = new Kernel(true, Kernel.freePort(), new File[] { shop, bad }, "BangBang.Jetty6.httpPort=" + Kernel.freePort())) {
			// Services start asynchronously, so both start messages must appear in the log before
			// any component is called.
			kernel.waitForLog("Service shop was started.");
			kernel.waitForLog("Service bad was started.");
			// Bad still reaches the started state; its broken mapping only shows up when a session
			// is requested, and it is reported as HibernateException.
			assertEquals("HibernateException", kernel.invoke("Components:name=Bad", "open", new Object[0], new String[0]));
			assertTrue(kernel.isRegistered("Database:name=DerbyNetworkServer"));
			kernel.invoke("Components:name=Shop", "add", new Object[] { "apple" }, new String[] { STRING });
			kernel.invoke("Components:name=Shop", "add", new Object[] { "pear" }, new String[] { STRING });
			// Each add commits separately and the mapping uses increment ids, so ordering by id
			// gives insertion order: "apple pear".
			assertEquals("apple pear", kernel.invoke("Components:name=Shop", "names", new Object[0], new String[0]));

			// A direct network connection from outside the kernel, opened and closed at once,
			// shows the Derby network server is up and holds a database named after the service.
			DriverManager.getConnection("jdbc:derby://localhost:1527/shop;user=argos;password=argos").close();
			try {
				// The same database with a wrong password must be refused with SQLException; if
				// the connection succeeds, fail runs.
				DriverManager.getConnection("jdbc:derby://localhost:1527/shop;user=argos;password=wrong");
				fail("Derby lets in the configured user only");
			} catch (SQLException e) {
				// expected
			}
			// Stopped explicitly inside the block, so the port check below runs against a stopped
			// kernel rather than one still closing.
			kernel.stop();
			// A refused connection on the Derby port shows the network server went down with the
			// kernel; if the socket opens, fail runs.
			try (Socket socket = new Socket("localhost", 1527)) {
				fail("Derby stops with its service");
			} catch (IOException e) {
				// expected
			}
		}
	}

	@Test
	public void servesTheWebFilesOfServicesThatDependOnJetty() throws Exception {
		// Picked before the kernel starts because the test builds its URLs from it.
		int http = Kernel.freePort();
		// Site depends on !!Jetty6 and carries web/ and panels/ files. Its init adds a separate
		// /hello context whose servlet answers every GET with hello. getSiteContexts counts Jetty
		// context handlers whose path is /site, which shows whether a restart leaves a duplicate
		// context behind.
		File site = new ServiceJar("site").deployXml("""
				<service name="site" version="1.0">
				  <deploy/>
				  <depend on="!!Jetty6"/>
				  <component name="Site" class="site.Site"/>
				</service>
				""").file("web/index.html", "<p>site</p>".getBytes()).file("panels/panel.txt", "panel".getBytes())
				.source("site.Site", """
				package site;
				import argos.annotation.*;
				import org.mortbay.jetty.servlet.Context;
				import org.mortbay.jetty.servlet.ServletHolder;
				public class Site {
					@Component("!!Jetty6") public argos.bangbang.jetty6.Jetty jetty;
					@Init public void init() throws Exception {
						Context context = new Context(null, "/hello");
						context.addServlet(new ServletHolder(new javax.servlet.http.HttpServlet() {
							protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
								response.getWriter().print("hello");
							}
						}), "/*");
						jetty.addContext(context);
					}
					public int getSiteContexts() {
						int contexts = 0;
						for (Object handler : jetty.getJettyServer().getChildHandlersByClass(org.mortbay.jetty.handler.ContextHandler.class)) {
							if ("/site".equals(((org.mortbay.jetty.handler.ContextHandler) handler).getContextPath())) contexts++;
						}
						return contexts;
					}
				}
				""").build();
		// Only the Jetty port is configured here; the site jar is handed to kernel.drop later,
		// once the server answers.
		try (Kernel kernel = new Kernel(true, "BangBang.Jetty6.httpPort=" + http)) {
			String base = "http://localhost:" + http;
			// A 200 for jetty6.jar shows the deploy folder is served at / and the server is up
			// before the site is dropped in.
			kernel.waitFor("the deploy folder at /", () -> get(base + "/jetty6.jar") != null);
			kernel.drop(site);
			kernel.waitForLog("Service site was started.");
			// The web/ folder is served under /site, so web/index.html answers at
			// /site/index.html, while panels/ keeps its folder name under the same prefix.
			kernel.waitFor("the web files", () -> "<p>site</p>".equals(get(base + "/site/index.html")));
			assertEquals("panel", get(base + "/site/panels/panel.txt"));
			assertEquals("hello", get(base + "/hello/"));

			// Stopping through the ComponentManager MBean must take the files offline and remove
			// the service's folder from the deploy folder.
			kernel.invoke("Argos:name=ComponentManager", "stopService", new Object[] { "site" }, new String[] { STRING });
			kernel.waitFor("the web files to go", () -> get(base + "/site/index.html") == null);
			assertFalse(new File(kernel.deploy, "site").exists());
			// startService takes the jar file name, not the service name that stopService took.
			kernel.invoke("Argos:name=ComponentManager", "startService", new Object[] { "site.jar" }, new String[] { STRING });
			kernel.waitFor("the web files again", () -> "<p>site</p>".equals(get(base + "/site/index.html")));
			// After stop and start there is exactly one /site context, so the restart replaced the
			// handler rather than adding a second one.
			assertEquals(1, kernel.get("Components:name=Site", "SiteContexts"));
			kernel.stop();
			// After kernel.stop the same URL no longer answers, which get reports as null.
			assertNull("the server stops with its service", get(base + "/jetty6.jar"));
		}
	}

	/** The body of a page, or null where there is none. */
	static String get(String url) {
		// I/O failures, such as a refused connection, become null rather than exceptions, so
		// waitFor lambdas can poll before the server is up.
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200, such as a missing page after the site is stopped, counts
			// as no page.
			if (connection.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				// Bytes are decoded with the platform default charset; the pages compared in these
				// tests are plain ASCII.
				return new String(in.readAllBytes());
			}
		} catch (IOException e) {
			return null;
		}
	}
}
