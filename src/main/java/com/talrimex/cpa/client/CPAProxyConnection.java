/*
 * Runs the same connection logic as CPAConnection, but finds the queue connection factory by a
 * JNDI lookup of JmsQueueConnectionFactory at the given URL. start connects and launches a
 * ConnectionWorker thread. Received messages go to the MessageListener as MessageEvent objects,
 * and each send gets a correlation ID and a time-to-live. A broker exception makes onException
 * disconnect and wake the worker, which retries every minute until connected or stopped. connect
 * and disconnect are synchronized on this object, and callers, JMS threads and the worker all read
 * the connected and stopped flags.
 */
package com.talrimex.cpa.client;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CPAProxyConnection implements javax.jms.MessageListener, ExceptionListener{

	private static final Logger logger 	= Logger.getLogger(CPAProxyConnection.class.getName());


	/*
	CONSTANTS
	*/
	private final static int CPA_PERSISTENT = 2;
	private final static int CPA_NON_PERSISTENT = 1;
	private final static String PERSISTENCE_RESISTENT = "non_persistent";

	/**
	 * Time-to-live in milliseconds for each sent message; 14400000 unless the constructor string
	 * parses.
	 */
	private int messageLifeSpan;

	private String url;
	private String username;
	private String password;
	private String queue_from_cp;
	private String queue_to_cp;
	private MessageListener listener;
	private javax.jms.QueueConnection connection;
    private javax.jms.QueueSession session;
	private javax.jms.QueueSender sender;
    private javax.jms.QueueReceiver receiver;
    private javax.jms.MessageListener queueListener;
    /**
     * Cleared at the start of disconnect and set only as the last step of a successful connect.
     */
    private boolean connected = false;
    private boolean stopped = false;
    private int messagePersistens = 0;


    /**
     * Replaced on every start; stop wakes only the current one.
     */
    private ConnectionWorker worker;

	public CPAProxyConnection(MessageListener listener, String url, String username, String password, String queue_from_cp, String queue_to_cp, String messageLifeSpan, String messagePersistens){
		  this.url = url;
    	  this.username = username;
          this.password = password;
          this.queue_from_cp = queue_from_cp;
          this.queue_to_cp = queue_to_cp;
          this.listener = listener;


          // Only a non-null value other than "non_persistent", compared ignoring case, selects
          // CPA_PERSISTENT.
          if(messagePersistens != null && !messagePersistens.equalsIgnoreCase(PERSISTENCE_RESISTENT)){
          	this.messagePersistens = CPA_PERSISTENT;
          }else{
          	this.messagePersistens = CPA_NON_PERSISTENT;
          }

          this.messageLifeSpan = (4 * 3600 * 1000); //Default TTL set to 4 hours (14400000).
          try {
        	  // A null or non-numeric string throws NumberFormatException here and leaves the
        	  // 4-hour default; SMSservice passes "2400000", which is 40 minutes.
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
        // connect already starts the connection, so only the worker remains to create; if connect
        // throws, no worker is made.
        connect();
        worker = new ConnectionWorker();
    }

    /**
     * Stops the connection
     * @throws JMSException
     */
    public  void stop() throws JMSException
    {
    	// Set before disconnect, so a worker in its retry loop stops at its next check.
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
     * Sends a message to the MQ url
     * @param message the JMS message
     * @throws JMSException
     */
    public synchronized void sendMessage(Message message) throws JMSException{
    	if (!isConnected()){
    		throw new JMSException("Not connected to the CPA MQ url!");
    	}
    	// messageid is a string property set by the caller, and an absent one makes the ID
    	// "jms-null". Delivery mode is NON_PERSISTENT whatever persistence the constructor got.
    	message.setJMSCorrelationID("jms-" + message.getStringProperty("messageid"));
    	// time-to-live in milliseconds
    	sender.send(message, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, this.messageLifeSpan);
    }

    /**
     * Creates a JMS message for use with the CPA MQ url
     * @return a JMS message
     * @throws JMSException
     */
    public synchronized Message createMessage() throws JMSException{
    	if (!isConnected()){
    		throw new JMSException("Not connected to the CPA MQ url!");
    	}
    	// The message comes from the one session, whose sender sendMessage then uses.
    	return session.createMessage();
    }

    /**
     * Message received from the MQ url
     */
    public  void onMessage(Message message)
    {
    	try {
			// Delivered on the JMS delivery thread; listener exceptions are logged and go no
			// further.
			listener.messageReceived(new MessageEvent(this,message));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error when delivering message: "+e.getMessage(), e);
		}

    }

    /**
     * Exception from the MQ url connection
     * NOTE: upon this error the reconnect thread is started
     */
    public void onException(JMSException e)
    {
        logger.log(Level.SEVERE, "Exception from boker connection. Disconnecting...", e);
        try 
        {
            // A failure is logged and the reconnect is still requested.
            disconnect();
        } catch (Exception exception) {
    	   logger.log(Level.SEVERE, "Exception during disconnect", exception);
        }
        // worker is assigned only at the end of start.
        worker.automaticReconnect();
    }
    /**
     * Connects to the MQ url
     * @throws JMSException
     */
    private synchronized void connect() throws JMSException
    {
    	if (connected){
    		throw new JMSException("Connection already exists");
    	}
         /*
         * Create a context for establishing a connection with the JNDI provider.
         */
        Context ctx = null;
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Hashtable rejects null values, so a null url throws NullPointerException here.
        env.put(Context.PROVIDER_URL, this.url);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.exolab.jms.jndi.InitialContextFactory");

        // Create InitialContext
        try {
        	// On failure ctx stays null, so the lookup below throws, is caught and logged, and the
        	// null factory check turns it into a JMSException.
        	ctx = new InitialContext(env);
		} catch (NamingException e) {	
			logger.log(Level.SEVERE,"Failed to connect to JNDI server on "+env.get(Context.PROVIDER_URL),e);
		}

        QueueConnectionFactory queueConnectionFactory = null;
        // Lookup connection factory
        try {
			// If the lookup fails, the factory stays null and connect throws, so connect never
			// returns with connected false silently.
			queueConnectionFactory = (QueueConnectionFactory) ctx.lookup("JmsQueueConnectionFactory");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to create connection factory", e);
		}
        if (queueConnectionFactory == null) {
            throw new JMSException("No connection factory at " + url);
        }

        /*
         * Create a connection with the QueueConnectionFactory and a session
         * for sending and receiving messages on the queues.
         */
        connection = queueConnectionFactory.createQueueConnection();
        try {
            // Broker failures then reach onException, which begins the reconnect path.
            connection.setExceptionListener(this);
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(queue_from_cp);
            sender = session.createSender(queue);
    		queue = session.createQueue(queue_to_cp);
            receiver = session.createReceiver(queue);
            receiver.setMessageListener(this);
            connection.start();
            // Set last, so the finally block closes a connection whose setup threw at any step.
            connected = true;
        } finally {
            // A connection left half built is closed again.
            if (!connected)
                connection.close();
        }
    }

    /**
     * Disconnects the connectors to the mQ url.
     * @throws JMSException
     */
    private synchronized void disconnect() throws JMSException
    {
    	if (!connected){
    		return;
    	}
        // Cleared first, so concurrent sends are rejected and a throw below still leaves the
        // object disconnected; a second call returns at once.
        connected = false;
        try {
            if (connection != null)
                connection.stop();
            if (receiver != null) {
                // Stops delivery to onMessage before the receiver closes.
                receiver.setMessageListener(null);
            }
            sender.close();
            receiver.close();
        } finally {
            // Closing the connection closes its session too.
            if (connection != null)
                connection.close();
            // Cleared in finally, so connect builds fresh objects even after a failed close.
            connection = null;
            session = null;
            receiver = null;
            sender = null;
        }

    }



    private class ConnectionWorker implements Runnable {

        /**
         * 60000 ms, one minute between reconnect attempts.
         */
        private final long RECONNECT_INTERVAL = 60000;
        private Object lock = new Object();
        /**
         * Written by automaticReconnect on the thread that reports the JMS exception and read by
         * the worker thread.
         */
        private boolean reconnectRequested = false;
        public ConnectionWorker()
        {
            Thread rcThread =  new Thread(this);
            // Daemon, so a worker blocked in wait does not keep the JVM running.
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
                        // Waits only if no request is pending, so a request set before the thread
                        // gets here is handled without a notify.
                        if(!reconnectRequested)
                            lock.wait();
                    }
                    if(reconnectRequested)
                        reconnect();
                }
                catch(InterruptedException e)
                {
                    // An interrupt only restarts the loop, which rechecks stopped.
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
            // Example: if the first connect succeeds, the loop still sleeps 60 seconds, then sees
            // connected, clears the request and returns to waiting. A stop during that sleep ends
            // the loop once the sleep is over.
            while(reconnectRequested && !stopped)
            {
                if(connected)
                {
                    reconnectRequested = false;
                    return;
                }
                try
                {
                    // Returns at once when already disconnected; otherwise drops the leftover
                    // objects.
                    disconnect();
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE,"Reconnect -  Exception during disconnect:"+e.getMessage(), e);
                }
                try
                {
                    // A connect that fails after the connection exists closes it in its own
                    // finally block, so the next pass starts clean.
                    connect();
                }
                catch(Exception e)
                {
                	logger.log(Level.SEVERE,"Reconnect -  Exception during disconnect:"+e.getMessage(), e);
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
