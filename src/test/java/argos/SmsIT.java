/*
 * Integration tests for the SMS system service: an in-memory broker stands in for the CPA proxy,
 * and a small listener service receives incoming SMS. Each test gets its own broker on a free port
 * and a kernel configured with that URL; setUp waits for the listener service and starts the SMS
 * service, and tearDown closes the kernel, the test's connection and the broker. Outgoing SMS are
 * read from the UIT_from_CP queue, and incoming ones are sent to UIT_to_CP.
 */
package argos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SMS system service, against a broker in the test in the place of the CPA proxy.
 */
public class SmsIT {

	/**
	 * The MBean's name keeps the "!!" prefix of the service name.
	 */
	private static final String SMS = "BangBang:name=!!SMSservice";
	private static final String[] SEND = { String.class.getName(), String.class.getName() };

	private BrokerService broker;
	private Connection connection;
	private Session session;
	/**
	 * The broker's delivery thread adds to this list while the test thread polls it, so it must
	 * allow concurrent access.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private Kernel kernel;

	@Before
	public void setUp() throws Exception {
		String url = "tcp://localhost:" + Kernel.freePort();
		broker = new BrokerService();
		// No persistence and no broker JMX, so nothing is stored on disk and the broker adds no
		// MBeans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		connection = new ActiveMQConnectionFactory(url).createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Records each outgoing SMS as "number text", taken from the msn and msg properties.
		session.createConsumer(session.createQueue("UIT_from_CP")).setMessageListener(
				m -> sent.add(property(m, "msn") + " " + property(m, "msg")));
		connection.start();

		// The listener service depends on !!SMSservice, gets it injected, and registers itself in
		// init; each SMS it receives replaces its Received attribute.
		File listener = new ServiceJar("smslistener").deployXml("""
				<service name="smslistener" version="1.0">
				  <deploy/>
				  <depend on="!!SMSservice"/>
				  <component name="SmsListener" class="sms.SmsListener"/>
				</service>
				""").source("sms.SmsListener", """
				package sms;
				import argos.annotation.*;
				import argos.bangbang.smsservice.SMSservice;
				import argos.bangbang.smsservice.event.SMSEvent;
				import argos.bangbang.smsservice.listener.SMSListener;
				public class SmsListener implements SMSListener {
					@Component("!!SMSservice") public SMSservice sms;
					private String received = "";
					@Init public void init() { sms.addSMSListener(this); }
					public void smsReceived(SMSEvent e) { received = e.getSender() + " " + e.getMsgContent(); }
					public String getReceived() { return received; }
				}
				""").build();
		File[] jars = { new File("target/argos/deploy/smsservice.jar"), listener };
		// The config line points the SMS service at this test's broker.
		kernel = new Kernel(false, Kernel.freePort(), jars, "BangBang.SMSservice.smsProxyURL=" + url);
		kernel.waitForLog("Service smslistener was started.");
		// The service is started explicitly over JMX, and the call must return true.
		assertEquals(true, kernel.invoke(SMS, "startSMSservice", new Object[0], new String[0]));
	}

	@After
	public void tearDown() throws Exception {
		kernel.close();
		connection.close();
		broker.stop();
	}

	/**
	 * Returns null when the property can't be read, so such a message is recorded as "null null".
	 */
	private static String property(Message message, String name) {
		try {
			return message.getStringProperty(name);
		} catch (Exception e) {
			return null;
		}
	}

	private Object send(String number, String text) throws Exception {
		return kernel.invoke(SMS, "sendSMS", new Object[] { number, text }, SEND);
	}

	@Test
	public void sendsAnSmsToTheProxy() throws Exception {
		assertEquals(true, send("4712345678", "hello"));
		kernel.waitFor("the SMS", () -> sent.contains("4712345678 hello"));
	}

	@Test
	public void sendsALongTextInNumberedParts() throws Exception {
		String text = "x".repeat(200);
		assertEquals(true, send("4712345678", text));
		// 200 characters are sent as two parts.
		kernel.waitFor("two parts", () -> sent.size() == 2);
		// Each part starts with its number and the total; 154 + 46 = 200, so every character is
		// kept.
		assertEquals("4712345678 (1/2) " + "x".repeat(154), sent.get(0));
		assertEquals("4712345678 (2/2) " + "x".repeat(46), sent.get(1));
	}

	@Test
	public void handsOnAnSmsFromTheProxy() throws Exception {
		MessageProducer producer = session.createProducer(session.createQueue("UIT_to_CP"));
		Message sms = session.createMessage();
		sms.setStringProperty("msn", "4799999999");
		sms.setStringProperty("msg", "hi there");
		producer.send(sms);
		// Compares with equals, so the "" that poll returns before the MBean exists simply counts
		// as not yet received.
		kernel.waitFor("the SMS at the listener", () -> "4799999999 hi there".equals(kernel.poll("Components:name=SmsListener", "Received")));
		assertTrue(kernel.log().contains("Received SMS \"hi there\" from 4799999999"));
	}

	@Test
	public void disconnectsWhenStopped() throws Exception {
		ActiveMQQueue toService = new ActiveMQQueue("UIT_to_CP");
		// The service's own consumer is the only one on the queue into the service.
		assertEquals(1, broker.getDestination(toService).getConsumers().size());
		assertEquals(true, kernel.invoke(SMS, "stopSMSservice", new Object[0], new String[0]));
		kernel.waitFor("no consumer", () -> {
			try {
				return broker.getDestination(toService).getConsumers().isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		// After stopping, only the test's connection to the broker should remain.
		kernel.waitFor("only the test's own connection", () -> broker.getTransportConnectors().get(0).getConnections().size() == 1, 10);
	}

	@Test
	public void answersFalseWhenTheProxyIsDown() throws Exception {
		// The broker stops under the running service, which must log the broken connection.
		broker.stop();
		broker.waitUntilStopped();
		kernel.waitForLog("Exception from boker connection");
		// With no proxy reachable, sendSMS returns false.
		assertEquals(false, send("4712345678", "hello"));
	}
}
