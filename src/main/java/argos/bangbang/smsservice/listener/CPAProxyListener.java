/*
 * Receives messages from the proxy connection, copies their msg and msn properties into an
 * SMSEvent, and hands that event to each registered SMSListener in turn.
 */
package argos.bangbang.smsservice.listener;

import argos.annotation.Description;
import argos.bangbang.smsservice.SMSservice;
import argos.bangbang.smsservice.event.SMSEvent;

import com.talrimex.cpa.client.MessageEvent;
import com.talrimex.cpa.client.MessageListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.swing.event.EventListenerList;

@Description("Class that listenes for new messages received by the CPA proxy")
public class CPAProxyListener implements MessageListener {

	private static final Logger logger 	= Logger.getLogger(SMSservice.class.getName());
	/**
	 * Stores entries as class/listener pairs, so the array from getListenerList alternates Class
	 * objects and listeners.
	 */
	private EventListenerList smsListeners = new EventListenerList();
	
	@Description("Add a listener object to the list of listeners")
	public void addSMSListener(SMSListener listener) {
		smsListeners.add(SMSListener.class, listener);
	}
	
	@Description("Remove a listener object from the list of listeners")
	public void removeSMSListener(SMSListener listener) {
		smsListeners.remove(SMSListener.class, listener);
	}
	
	@Description("Handles the receipt of a message from the CPA proxy")
	public void messageReceived(MessageEvent event) {
		// The event source is this listener, not the connection.
		SMSEvent smsEvent = new SMSEvent(this);
		Message message = event.getMessage();

		// A failure here only affects logging; delivery is still tried below.
		try {
			logger.info("Received SMS \"" + message.getStringProperty("msg") + 
					"\" from " + message.getStringProperty("msn"));
		} catch (JMSException e) {
			logger.log(Level.SEVERE, "Unable to retrive data from received SMS", e);
		}
		
		try {
			// Missing properties give null content or a null sender.
			smsEvent.setMsgContent(message.getStringProperty("msg"));
			smsEvent.setSender(message.getStringProperty("msn"));
			
			for(Object listener: smsListeners.getListenerList()){
				// Skips the Class entries interleaved in the listener array. A runtime exception
				// from one listener stops delivery to the rest and reaches the connection's
				// onMessage, which logs it.
				if (listener instanceof SMSListener) {
					((SMSListener) listener).smsReceived(smsEvent);
				}
			}


			logger.info("All listeners informed about the received SMS");
		} catch (JMSException e) {
			logger.log(Level.SEVERE, "Unable to retrive content from received SMS", e);
		}
	}
}
