/*
 * Holds a JMS queue connection to a broker reached through the broker client's
 * QueueConnectionFactory, with one sender on queue_from_cp and one receiver on queue_to_cp. start
 * connects and launches a ConnectionWorker thread, and received messages pass to the
 * MessageListener as MessageEvent objects. When the broker reports an exception, onException tears
 * the connection down and wakes the worker, which retries connect every 30 minutes until it is
 * connected or stopped. Callers, the JMS callback threads and the worker all share the connected
 * and stopped flags; connect and disconnect are synchronized on this object.
 */
package com.talrimex.cpa.client;

import argos.bangbang.smsservice.SMSservice;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import progress.message.jclient.Connection;
import progress.message.jclient.QueueConnectionFactory;

public final class CPAConnection implements javax.jms.MessageListener, ExceptionListener{
	
	private static final Logger logger 	= Logger.getLogger(SMSservice.class.getName());

	/*
	CONSTANTS
	*/
	private final static int CPA_PERSISTENT = 2;
	private final static int CPA_NON_PERSISTENT = 1;
	private final static String PERSISTENCE_RESISTENT = "non_persistent";

        /**
         * Milliseconds each sent message lives on the broker.
         */
        private int messageLifeSpan;

	private String broker;
	private String username;
	private String password;
	private String queue_from_cp;
	private String queue_to_cp;
	private MessageListener listener;
	private QueueConnection connection;
    private QueueSession session;
	private QueueSender sender;
    private QueueReceiver receiver;
    private javax.jms.MessageListener queueListener;
    private boolean connected = false;
    /**
     * Set by stop and cleared by start; the worker loop and its retry loop end once it is true.
     */
    private boolean stopped = false;
    private int messagePersistens = 0;
    
    
    private ConnectionWorker worker;
    
	/**
	 * username and password may be null; they go straight to the factory.
	 */
	public CPAConnection(MessageListener listener, String broker, String username, String password, String queue_from_cp, String queue_to_cp, String messageLifeSpan, String messagePersistens){
		  this.broker = broker;
    	  this.username = username;
          this.password = password;
          this.queue_from_cp = queue_from_cp;
          this.queue_to_cp = queue_to_cp;
          this.listener = listener;
         
          
          // A null value or "non_persistent" in any case gives CPA_NON_PERSISTENT (1); any other
          // value gives CPA_PERSISTENT (2).
          if(messagePersistens != null && !messagePersistens.equalsIgnoreCase(PERSISTENCE_RESISTENT)){
          	this.messagePersistens = CPA_PERSISTENT;
          }else{
          	this.messagePersistens = CPA_NON_PERSISTENT;
          }
          
          this.messageLifeSpan = (4 * 3600 * 1000); //Default TTL set to 4 hours (14400000).
          try {
        	  // Integer.parseInt throws NumberFormatException for null and for non-numeric text,
        	  // so those keep the 4-hour default; "2400000" gives 40 minutes.
        	  this.messageLifeSpan = Integer.parseInt(messageLifeSpan);
          } catch (NumberFormatException nfe){
        	  
          }
                
	}
	
	/**
     * Starts the connection
     * @throws JMSException
     */
	public void start() throws JMSException {
		stopped = false;
        connect();
        // connect has already started the connection; this starts it again before the worker is
        // made. If connect throws, no worker is created.
        connection.start();
        // Each start makes a new worker with its own thread; an earlier worker keeps running until
        // it sees stopped.
        worker = new ConnectionWorker();
    }

    /**
     * Stops the connection
     * @throws JMSException
     */
    public  void stop() throws JMSException
    {
    	stopped = true;
        disconnect();
        // Wakes the waiting worker, so that it sees the stop and ends.
        if (worker != null) {
            synchronized (worker.lock) {
                worker.lock.notify();
            }
        }
    }
    
    public boolean isConnected(){
    	return connected;
    }
    
    /**
     * Sends a message to the MQ broker
     * @param message the JMS message
     * @throws JMSException
     */
    public synchronized void sendMessage(Message message) throws JMSException{
    	// Also false while disconnect runs, because disconnect clears connected first.
    	if (!isConnected()){ 
    		throw new JMSException("Not connected to the CPA MQ broker!");
    	}
    	// Example: messageid "7" gives correlation ID "jms-7".
    	message.setJMSCorrelationID("jms-" + message.getStringProperty("messageid"));
    	// time-to-live in milliseconds
    	sender.send(message, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, this.messageLifeSpan);
    }
    
    /**
     * Creates a JMS message for use with the CPA MQ broker
     * @return a JMS message
     * @throws JMSException
     */
    public synchronized Message createMessage() throws JMSException{
    	if (!isConnected()){ 
    		throw new JMSException("Not connected to the CPA MQ broker!");
    	}
    	return session.createMessage();
    }
    
    /**
     * Message received from the MQ broker
     */
    public  void onMessage(Message message)
    {
    	try {
			// Runs on the JMS delivery thread; any exception from the listener is logged here and
			// goes no further.
			listener.messageReceived(new MessageEvent(this,message));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error when delivering message: "+e.getMessage(), e);
		}

    }
    
    /**
     * Exception from the MQ broker connection
     * NOTE: upon this error the reconnect thread is started
     */
    public void onException(JMSException e)
    {
        System.out.println("Exception from boker connection. Disconnecting...");
        try 
        {
            // The reconnect is still requested even if this disconnect fails.
            disconnect();
        } catch (Exception exception) {
        	logger.log(Level.INFO, "Exception during disconnect.", exception);
        }
        // worker is assigned only at the end of start.
        worker.automaticReconnect();
    }
    
    /**
     * Connects to the MQ broker
     * @throws JMSException
     */
    private synchronized void connect() throws JMSException 
    {
    	// Keeps a second connection from replacing a live one; callers must disconnect first.
    	if (connected){
    		throw new JMSException("Connection already exists");
    	}
    	// Created before the try, so a failure here leaves nothing to close.
    	connection = new QueueConnectionFactory(broker, username, password).createQueueConnection();
        try {
            // keeps the connection alive
            ((Connection)connection).setPingInterval(10000);
            connection.setExceptionListener(this);
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(queue_from_cp);
            sender = session.createSender(queue);
            queue = session.createQueue(queue_to_cp);
            receiver = session.createReceiver(queue);
            receiver.setMessageListener(this);
            connection.start();
            // Set last, so the finally block closes the connection if any earlier step threw.
            connected = true;
        } finally {
            // A connection left half built is closed again.
            if (!connected)
                connection.close();
        }
        
    }
    
    /**
     * Disconnects the connectors to the mQ broker. 
     * @throws JMSException
     */
    private synchronized void disconnect() throws JMSException 
    {
    	if (!connected){
    		return;
    	}
        // Cleared first, so sendMessage and createMessage reject calls during teardown and a later
        // throw still leaves the object disconnected.
        connected = false;
        try { 
            if (connection != null)
                connection.stop();
            if (receiver != null) {
                // Detaches this object so that no further messages are delivered while the
                // receiver closes.
                receiver.setMessageListener(null);
            }
            sender.close();
            receiver.close();
        } finally {
            // Closing the connection closes its session too.
            if (connection != null)
                connection.close();
            // Fields are cleared even when a close throws, so the next connect starts from
            // scratch.
            connection = null;
            session = null;
            receiver = null;
            sender = null;
        }

    }
    
    
    
    private class ConnectionWorker implements Runnable {

        /**
         * 1800000 ms, 30 minutes between reconnect attempts.
         */
        private final long RECONNECT_INTERVAL = 1800000;
        private Object lock = new Object();
        /**
         * Set by automaticReconnect and cleared only by reconnect once connected is seen true.
         */
        private boolean reconnectRequested = false;
        public ConnectionWorker()
        {
            Thread rcThread =  new Thread(this);
            // Daemon, so this thread does not keep the JVM alive.
            rcThread.setDaemon(true);
            rcThread.start();
        }
        
        public void run()
        {
            while(!stopped)
            {
                try
                {
                    synchronized(lock)
                    {
                        // Checked under the lock, so a request whose flag is already set is
                        // handled without waiting for a notify.
                        if(!reconnectRequested)
                            lock.wait();
                    }
                    if(reconnectRequested)
                        reconnect();
                }
                catch(InterruptedException e)
                {
                    // Interrupts are ignored; the loop rechecks stopped.
                    ;
                }
            }

        }

        public void automaticReconnect()
        {
            reconnectRequested = true;
            synchronized(lock)
            {
                lock.notify();
            }
        }

        private void reconnect()
        {
            // Each pass disconnects, tries connect, then sleeps the full interval. Even after a
            // successful connect, the flag is cleared only on the next pass, 30 minutes later, and
            // a stop during the sleep takes effect only after it.
            while(reconnectRequested && !stopped)
            {
                if(connected)
                {
                    reconnectRequested = false;
                    return;
                }
                try
                {
                    // Returns at once when not connected; otherwise drops the old connection
                    // objects.
                    disconnect();
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "Reconnect -  Exception during disconnect: "+e.getMessage(), e);
                }
                try
                {
                    // connect starts the connection itself, so nothing more is needed on success.
                    connect();
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "Reconnect -  Exception during disconnect: "+e.getMessage(), e);
                }
                try
                {
                    Thread.sleep(RECONNECT_INTERVAL);
                }
                catch(InterruptedException e)
                {
                    ;
                }
            }

        }

     }
    
}
