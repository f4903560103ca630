/*
 * Sends and receives SMS over a JMS queue connection that is built lazily from a proxy URL. The
 * proxy URL must be set first. initSMSservice wraps it in a CPAProxyConnection wired to one shared
 * CPAProxyListener, and startSMSservice connects it. sendSMS builds a message whose properties
 * carry the number, the text and a running id, and splits long texts into numbered parts. Incoming
 * messages reach registered SMSListener objects through the shared listener, and stopSMSservice
 * disconnects but keeps the connection object, so a later start reuses it.
 */
package argos.bangbang.smsservice;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.Init;
import argos.annotation.RemoveInstrumentation;
import argos.annotation.Unload;
import argos.bangbang.smsservice.listener.CPAProxyListener;
import argos.bangbang.smsservice.listener.SMSListener;

import com.talrimex.cpa.client.CPAProxyConnection;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;

@Description("System service that enables sending and receiving of SMS")
public class SMSservice {
	
	private static final Logger logger 	= Logger.getLogger(SMSservice.class.getName());
	private CPAProxyConnection cpaConnection;
	/**
	 * Created up front, so SMS listeners can be added before the connection exists; the connection
	 * keeps this same instance.
	 */
	private CPAProxyListener cpaListener = new CPAProxyListener();
	private int messageId = 0;
	
	/**
	 * Read only when the connection is created, so a change after the first init does not reach
	 * the existing connection.
	 */
	private String smsProxyURL;
	/**
	 * Passed in the queue_from_cp slot, which the connection uses for its sender; readQueue fills
	 * queue_to_cp, which its receiver uses.
	 */
	private static final String writeQueue = "UIT_from_CP";
	private static final String readQueue = "UIT_to_CP";
	/**
	 * Parsed by the connection as milliseconds of time-to-live: 2400000 ms is 40 minutes.
	 */
	private static final String msgLifespan = "2400000";
	private static final String persistens = "non_persistent";
	
	
	
	@Init
	@RemoveInstrumentation
	public void initSMSservice() throws JMSException{
		// Only builds the connection object; nothing connects until start. No username or password
		// is passed.
		cpaConnection = new CPAProxyConnection(
				cpaListener, 
				smsProxyURL, 
				null, null, 
				writeQueue, 
				readQueue, 
				msgLifespan, 
				persistens);
		logger.info("CPA proxy initialized");
	}
	
	@Impact(Impact.ACTION)
	@Description("Start the CPA Proxy connection")
	public boolean startSMSservice() throws JMSException{
		// Sets the thread's context class loader, so name-based class loading during connect, such
		// as the JNDI context factory, goes through this class's loader.
		Thread.currentThread().setContextClassLoader(SMSservice.class.getClassLoader());
		if(cpaConnection == null){
			initSMSservice();
		}

        try {
            // Connects and launches the reconnect worker; a second start while connected fails
            // with "Connection already exists" and returns false.
            cpaConnection.start();
            logger.info("SMService started. Listening for messages on " +
                    readQueue + " and writing messages to " + writeQueue);
            return true;
        } catch (JMSException e) {
            logger.log(Level.SEVERE, "Unable to connet to CPA proxy", e);
            return false;
        }

    }

    @Unload
	@Impact(Impact.ACTION)
	@Description("Close the CPA connection")
	public boolean stopSMSservice(){
        try {
            if(cpaConnection != null){
                cpaConnection.stop();
            }
            return true;
        } catch (JMSException e) {
            logger.log(Level.SEVERE, "Unable to disconnect from current CPA connection", e);
            return false;
        }
    }



	/**
	 * Received SMS are handed on to the given listener.
	 */
	@RemoveInstrumentation
	public void addSMSListener(SMSListener listener) {
		cpaListener.addSMSListener(listener);
	}

	@Description("URL of the CPA proxy")
	public String getSmsProxyURL() {
		return smsProxyURL;
	}

	public void setSmsProxyURL(String smsProxyURL) {
		this.smsProxyURL = smsProxyURL;
	}

	@Impact(Impact.ACTION)	
    @Description("Send an SMS to a given number")
	public boolean sendSMS(String number, String text) throws JMSException{
		try {
			// Built but not started here, so a send before startSMSservice finds the connection
			// unconnected.
			if(cpaConnection == null){
				initSMSservice();
			}
			
			// Waits once for 10 seconds and then proceeds; if still not connected, createMessage
			// throws and the method returns false. An interrupt cancels the send.
			if(!cpaConnection.isConnected()){
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			
			Message message = cpaConnection.createMessage();
			// These fixed property values go on every message; only msn and messageid vary from
			// call to call.
			message.setStringProperty("header", Integer.toHexString(1234).toUpperCase());
			message.setStringProperty("msn", number);
			message.setStringProperty("pricegroup", "CPA000");
			message.setStringProperty("sno", "2034");
			message.setStringProperty("messageid", Integer.toString(messageId));
			// Incremented once per call, so all parts of a split text share one messageid and thus
			// one correlation ID.
			messageId++;
			// Long texts are split into numbered parts of at most 160 characters
			if(text.length() > 160){
				// Example: a 200-character text gives 200/154 = 1 with remainder 46, so 2 parts.
				// "(1/2) " makes it 206 characters, the first 160 go out, and the last 46 become
				// "(2/2) ..." of 52.
				int parts = text.length()/154;
				if(text.length()%154 !=0){
					parts++;
				}
				int part = 1;
				text = "(" + part + "/" + parts + ") " + text;
				while(text.length()>160){
					// The same Message object is reused; doSend overwrites its msg property for
					// each part.
					doSend(message,text.substring(0, 160));
					// If this pause is interrupted, the remaining parts are not sent and the
					// method returns false.
					Thread.sleep(200);
					part++;
					text=text.substring(160);
					text = "(" + part + "/" + parts + ") " + text;
				}
				doSend(message, text);
			}else{
				doSend(message,text);
			}	
			
			return true;
			
		} catch (JMSException e) {
            logger.log(Level.SEVERE, "Unable to send message: " + text +
					" to number: " + number + " using the current CPA connection",
                    e);
            return false;
		} catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Exception occured while waiting for SMS to be sent.", e);
            return false;
		}
    }
	
	@Impact(Impact.ACTION)
	@Description("Function that sends a message using the CPA connection")
	private void doSend(Message message, String content) throws JMSException{
		// msg carries the text part; msn was set by sendSMS and is read back only for the log.
		message.setStringProperty("msg", content);
    	cpaConnection.sendMessage(message);
    	logger.info("SMS \"" + content + "\" sent to " + message.getStringProperty("msn"));
	}
}
