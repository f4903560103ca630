/*
 * Stand-in for the CPA proxy, the SMS gateway's broker, which can't be had here. It runs a JMS
 * broker on this machine (ActiveMQ's), prints each SMS that arrives on UIT_from_CP, and puts each
 * line typed to it, "<number> <text>", on UIT_to_CP as a received SMS.
 *
 * Start: mvn -q exec:java@cpaproxy [-Dcpaproxy.url=tcp://localhost:3035]
 */
package cpaproxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class CPAProxy {

	public static void main(String[] args) throws Exception {
		String url = System.getProperty("cpaproxy.url", "tcp://localhost:3035");
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();

		Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createQueue("UIT_from_CP")).setMessageListener(message -> {
			try {
				System.out.println("SMS to " + message.getStringProperty("msn") + ": " + message.getStringProperty("msg"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		connection.start();
		Session out = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer toService = out.createProducer(out.createQueue("UIT_to_CP"));
		System.out.println("CPA proxy listening on " + url + "; type \"<number> <text>\" to send an SMS.");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			if (space < 1) {
				System.out.println("Type \"<number> <text>\".");
				continue;
			}
			Message sms = out.createMessage();
			sms.setStringProperty("msn", line.substring(0, space));
			sms.setStringProperty("msg", line.substring(space + 1));
			toService.send(sms);
			System.out.println("SMS from " + line.substring(0, space) + " sent to the SMS service.");
		}
		connection.close();
		broker.stop();
	}
}
