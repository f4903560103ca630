/*
 * Creates one component from its service's class loader, registers it as an MBean, and wires it
 * into the notification system. start sets the state that stop and handleNotification later read:
 * the instance, its MBean name, the annotated lifecycle and handler methods, an optional Timer,
 * and the remote connectors. Attribute values from the metadata go through matching setters, and
 * annotated public fields get injected objects, both before the init method runs. Remote sources
 * that cannot be reached during start are queued as url/name pairs, and a Worker thread retries
 * them until they are registered or stop interrupts it.
 */
package argos.deploy;

import argos.annotation.ComponentMeta;
import argos.annotation.Execute;
import argos.annotation.Init;
import argos.annotation.NotificationHandler;
import argos.annotation.ServiceClassLoader;
import argos.annotation.ServiceMeta;
import argos.annotation.Unload;
import argos.config.Config;
import argos.metadata.AttributeValue;
import argos.metadata.ComponentMetaInfo;
import argos.naming.NamingService;
import argos.proxy.DynamicProxyUtil;
import argos.proxy.NotificationProxy;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

/**
 * Acts as both listener and filter for every subscription it makes. It tells the Execute timer's
 * notifications apart from component events only by the handback object.
 */
public class ComponentRunner implements NotificationFilter, NotificationListener {

    public static final long serialVersionUID = 2807813948753461L;

    private static final Logger logger = Logger.getLogger(ComponentRunner.class.getName());

    private static final String NOTIFICATION_TYPE = "RunExecute";

    /**
     * Handback passed with every local and remote subscription. handleNotification sends any
     * handback other than EXECUTE_HANDBACK to the notification handler.
     */
    private static final String COMPONENT_EVENT = "COMPONENT_EVENT";

    /**
     * Handback given to the timer listener. handleNotification compares it with equals to pick the
     * execute path.
     */
    private static final String EXECUTE_HANDBACK = "EXECUTE_HANDBACK";

    /**
     * Supplies the class name, service, attribute values and listen lists. start also writes the
     * listener proxy and MBean name back into it.
     */
    private ComponentMetaInfo meta;

    /**
     * The instance created in start. It stays null until start reaches newInstance.
     */
    private Object component;

    /**
     * Set by instrument in start and used by removeMbeanIgnore and stop to unregister the MBean.
     * It is still null if start fails before instrumenting.
     */
    private ObjectName objectName;

    private transient Method unload;

    private transient Method execute;

    private transient Method notificationHandler;

    private transient Timer timer;

    /**
     * Flat list alternating url and object name, holding the remote pairs whose connection failed
     * with an IOException during start. The Worker removes each pair once it is registered.
     */
    private List<String> listenToRemote;

    /** The connections to other kernels, closed when the component stops. */
    private List<JMXConnector> connectors = new CopyOnWriteArrayList<JMXConnector>();

    /**
     * Created only when start leaves pairs in listenToRemote. stop interrupts it.
     */
    private Worker worker;

    /**
     * Only stores the metadata. Nothing is loaded or registered until start.
     */
    public ComponentRunner(ComponentMetaInfo meta) {

        this.meta = meta;
        listenToRemote = new ArrayList<String>();

    }

    /**
     * starts the component. Returns the started object. Returns null if unable
     * to start object.
     */
    public Object start() {

        // Kept local because only start invokes the init method.
        Method init = null;
        String domain = null;
        try {

            MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
            // One class loader MBean per service, named after the service. Later components of the
            // same service reuse the existing registration, and the name is also handed to
            // instrument.
            ObjectName classLoaderName = new ObjectName("Classloaders:name=" + meta.getService().getName());
            if (!mbeanServer.isRegistered(classLoaderName)) {
                mbeanServer.registerMBean(meta.getService().getClassLoader(), classLoaderName);
            }

            //Create an object of class
            Class compClass = Class.forName(meta.getClassName(), true, meta.getService().getClassLoader());
            // Requires an accessible no-argument constructor. Any failure here falls to the outer
            // catches, so start returns null.
            component = compClass.newInstance();

            //Instrument it
            domain = Config.get(Config.DEFAULT_COMPONENT_DOMAIN);
            // Services whose name starts with Config.BANG_BANG use a separate domain. The same
            // domain is used for the MBean name recorded at the step that sets it.
            if (meta.getService().getName().startsWith(Config.BANG_BANG)) {
                domain = Config.get(Config.DEFAULT_BANGBANG_DOMAIN);
            }
            // From here on the component is registered, so every failure path below must
            // unregister objectName.
            objectName = DynamicProxyUtil.instrument(domain, meta.getName(), component, classLoaderName);

            //Look for annotations
            for (Method method : compClass.getMethods()) {
                // getMethods returns only public methods, inherited ones included. Lifecycle
                // methods must take no arguments; the argument branch below only logs misannotated
                // methods.
                if (method.getParameterTypes().length == 0) {
                    if (method.isAnnotationPresent(Init.class)) {
                        if (init != null) {
                            logger.warning("Found more than one method in component " + meta.getName() + " marked with Init annotation.");
                        }
                        init = method;
                    } else if (method.isAnnotationPresent(Unload.class)) {
                        if (unload != null) {
                            logger.warning("Found more than one method in component " + meta.getName() + " marked with Unload annotation.");
                        }
                        unload = method;
                    } else if (method.isAnnotationPresent(Execute.class)) {
                        // The period is ex.value() seconds converted to milliseconds and cast to
                        // int, so a value of 5 gives 5000 ms. The first run is due at the current
                        // time, but nothing fires until the timer is started at the end of start.
                        execute = method;
                        timer = new Timer();
                        timer.addNotificationListener(this, this, EXECUTE_HANDBACK);
                        Execute ex = execute.getAnnotation(Execute.class);
                        timer.addNotification(NOTIFICATION_TYPE, "execute", null, Calendar.getInstance().getTime(), (int) (ex.value() * 1000));
                    }
                } else //Has arguments
                {

                    // Lifecycle annotations on methods with arguments are only logged, and the
                    // method is never called.
                    if (method.isAnnotationPresent(Init.class)) {
                        logger.severe("Method marked with @Init can not take arguments");
                    } else if (method.isAnnotationPresent(Unload.class)) {
                        logger.severe("Method marked with @Unload can not take arguments");
                    } else if (method.isAnnotationPresent(Execute.class)) {
                        logger.severe("Method marked with @Exceute can not take arguments");
                    }

                    // The handler must take exactly one parameter assignable to Notification.
                    if (method.getParameterTypes().length == 1 && Notification.class.isAssignableFrom(method.getParameterTypes()[0]) && method.isAnnotationPresent(NotificationHandler.class)) {
                        notificationHandler = method;
                    } else if (method.getParameterTypes().length == 1 && method.getName().startsWith("set")) {
                        for (AttributeValue att : meta.getAttributeValues()) {
                            if (method.getName().substring(3).equalsIgnoreCase(att.getName())) {
                                try {
                                    Class<?>[] types = method.getParameterTypes();
                                    Object value = null;
                                    // For a primitive parameter, Class.toString gives the bare
                                    // name such as "int", while classes print as "class ...". That
                                    // is why primitives are compared as strings and wrapper types
                                    // with equals.
                                    if (types[0].toString().equals("int")) {
                                        // A NumberFormatException from any parse is not caught by
                                        // the inner catch. It reaches the outer catch, which
                                        // unregisters the MBean and makes start return null.
                                        value = Integer.parseInt(att.getValue());
                                    } else if (types[0].toString().equals("short")) {
                                        value = Short.parseShort(att.getValue());
                                    } else if (types[0].toString().equals("long")) {
                                        value = Long.parseLong(att.getValue());
                                    } else if (types[0].toString().equals("double")) {
                                        value = Double.parseDouble(att.getValue());
                                    } else if (types[0].toString().equals("byte")) {
                                        value = Byte.parseByte(att.getValue());
                                    } else if (types[0].toString().equals("boolean")) {
                                        value = Boolean.parseBoolean(att.getValue());
                                    } else if (types[0].toString().equals("float")) {
                                        value = Float.parseFloat(att.getValue());
                                    } else if (types[0].toString().equals("char")) {
                                        // Only the first character of the value is used. An empty
                                        // value throws and fails start the same way a bad number
                                        // does.
                                        value = att.getValue().charAt(0);
                                    } else if (types[0].equals(String.class)) {
                                        value = att.getValue();
                                    } else if (types[0].equals(Integer.class)) {
                                        value = Integer.parseInt(att.getValue());
                                    } else if (types[0].equals(Short.class)) {
                                        value = Short.parseShort(att.getValue());
                                    } else if (types[0].equals(Long.class)) {
                                        value = Long.parseLong(att.getValue());
                                    } else if (types[0].equals(Double.class)) {
                                        value = Double.parseDouble(att.getValue());
                                    } else if (types[0].equals(Byte.class)) {
                                        value = Byte.parseByte(att.getValue());
                                    } else if (types[0].equals(Character.class)) {
                                        value = att.getValue().charAt(0);
                                    } else {
                                        logger.warning("Unknown type: " + types[0].toString());
                                    }
                                    method.invoke(component, value);
                                } catch (InvocationTargetException e) {
                                    logger.log(Level.SEVERE, "Unable to set attribute " + att.getName() + ", check log for exception ", e);
                                }
                            }
                        }
                    }
                }
            }

            //Injection of different objects
            for (Field field : component.getClass().getFields()) {
                if (field.isAnnotationPresent(ServiceClassLoader.class)) {
                    try {
                        field.set(component, meta.getService().getClassLoader());
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Unable to set classloader for class " + component.getClass().getName(), e);
                    }
                } else if (field.isAnnotationPresent(ServiceMeta.class)) {
                    try {
                        field.set(component, meta.getService());
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Unable to set service meta for class " + component.getClass().getName(), e);
                    }
                } else if (field.isAnnotationPresent(ComponentMeta.class)) {
                    try {
                        field.set(component, meta);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Unable to set component meta for class " + component.getClass().getName(), e);
                    }
                } else if (field.isAnnotationPresent(argos.annotation.Component.class)) {
                    try {
                        argos.annotation.Component annotation = field.getAnnotation(argos.annotation.Component.class);
                        // The annotation value names another component, looked up through the
                        // naming service. A failure is logged, and start continues without the
                        // field set.
                        field.set(component, NamingService.getInstance().getComponentByName(annotation.value()));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Unable to set component in class " + component.getClass().getName(), e);
                    }
                }

            }

            //Rest
            meta.setListenerProxy(this);
            // Built from the same domain and component name that were passed to instrument.
            meta.setMbeanName(domain + ":name=" + meta.getName());

            //Init method
            if (init != null) {
                try {
                    init.invoke(component);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to run init method on component " + meta.getName() + ": " + e.getMessage(), e);
                    removeMbeanIgnore();
                    return null;
                }
            }

            //Listen to someone
            for (String comp : meta.getListenTo()) {
                Object o;
                // Names starting with Config.BANG_BANG are looked up as bang-bang objects, and all
                // other names as components. A missing source is logged and skipped, not treated
                // as fatal.
                if (comp.startsWith(Config.BANG_BANG)) {
                    o = NamingService.getInstance().getBangBang(comp);
                } else {
                    o = NamingService.getInstance().getComponentByName(comp);
                }

                if (o == null) {
                    logger.severe(meta.getName() + " can not listen to " + comp + " as it doesnt exists.");
                    continue;
                }
                try {
                    NotificationProxy proxy = NamingService.getInstance().getNotificationProxy(o);
                    if (proxy == null) {
                        logger.severe("Unable to find NotificationProxy for " + comp);
                    } else {

                        proxy.addNotificationListener(this, this, COMPONENT_EVENT);
                    }
                } catch (ClassCastException e) {
                    logger.severe(meta.getName() + " can not listen to " + comp + " as it doesnt implement NotificationEmitter.");
                    // A target that cannot emit notifications stops this component, running unload
                    // and unregistering its MBean, and the start fails.
                    stop();
                    return null;
                }
            }

            //Listen to remote someone
            Map<String, JMXConnector> map = new HashMap<String, JMXConnector>();
            List<String> list = meta.getListenToRemote();
            // Entries alternate url and object name. For example, [A, x, A, y, B, z] opens two
            // connections and makes three subscriptions.
            for (int i = 0; i < list.size(); i += 2) {
                String url = list.get(i);
                String comp = list.get(i + 1);

                JMXConnector connector = map.get(url);
                try {
                    MBeanServerConnection server;
                    if (connector == null) {
                        connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
                        map.put(url, connector);
                        // Recorded so stop can close it, which also ends the remote subscriptions
                        // made through it.
                        connectors.add(connector);
                        server = connector.getMBeanServerConnection();
                    } else {
                        server = connector.getMBeanServerConnection();
                    }
                    server.addNotificationListener(new ObjectName(comp), this, null, COMPONENT_EVENT);
                } catch (InstanceNotFoundException e) {
                    logger.severe("Unable to remote listen to " + comp + " on url " + url);
                } catch (MalformedURLException e) {
                    logger.severe("Unable to remote listen to " + comp + " url is malformed " + url + ": " + e.getMessage());
                } catch (IOException e) {
                    // Unreachable servers are queued as a url/name pair for the Worker to retry.
                    logger.warning("Unable to connect to " + url + ", trying later.");
                    listenToRemote.add(url);
                    listenToRemote.add(comp);
                } catch (MalformedObjectNameException e) {
                    logger.severe("Malformed object name: " + comp + ": " + e.getMessage());
                }
            }
            if (!listenToRemote.isEmpty()) {
                worker = new Worker(this);
                worker.start();
                logger.info("Started thread for adding remote listeners when they becomme availible.");
            }

            //Notifications
            if (timer != null) {

                // Started last, so the execute method first runs only after init and all
                // subscriptions are in place.
                timer.start();
            }
            logger.info("Component " + meta.getName() + " has been started.");
        } catch (ClassNotFoundException e) {
            logger.severe("Unable to start component " + meta.getName() + " due to ClassNotFoundException");
            removeMbeanIgnore();
            return null;

        } catch (IllegalAccessException e) {
            logger.severe("Unable to start component " + meta.getName() + " due to IllegalAccessException: " + e.getMessage());
            removeMbeanIgnore();
            return null;

        // catch any exception
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to start component " + meta.getName() + " due to Exception: " + e.getMessage(), e);
            removeMbeanIgnore();
            return null;

        }

        // The started instance. Every failure path above returns null instead.
        return component;
    }

    /**
     * Any exception is logged at FINE and ignored, including the one raised when objectName was
     * never set.
     */
    private void removeMbeanIgnore() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (Exception e) {
            logger.log(Level.FINE, "Ignoring Exception", e);
        }
    }

    /**
     * Order: stop the timer so no further execute runs, interrupt the worker's retries, close the
     * remote connectors, call unload, and unregister the MBean last. start also calls this when a
     * local source cannot emit notifications.
     */
    public void stop() {
        //Stop notification timer
        if (timer != null) {
            timer.stop();
        }

        //Stop retrying and listening to other kernels
        if (worker != null) {
            worker.interrupt();
        }
        for (JMXConnector connector : connectors) {
            try {
                connector.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "Error while disconnecting from jmx connector", e);
            }
        }

        //Call unload if annotated
        if (unload != null) {
            try {
                unload.invoke(component);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to run unload method check log.", e);
            }
        }

        //Remove MBean
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Unable to unregister mbean " + objectName, e);

        }

        logger.info("Stopped component " + meta.getName());
    }

    /**
     * Accepts every notification. Routing happens in handleNotification by handback.
     */
    public boolean isNotificationEnabled(Notification not) {
        return true;
    }

    /**
     * Handles notifications.
     */
    public void handleNotification(Notification not, Object handback) {
        // Only the timer listener was registered with EXECUTE_HANDBACK, so any other handback is
        // treated as a component event.
        if (EXECUTE_HANDBACK.equals(handback)) {
            try {
                execute.invoke(component);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Component " + meta.getName() + ": Unable to call method marked with annotation execute: " + e.getMessage(), e);
            }
        } else {
            try {
                // The parameter type is looked up by name through the service's class loader, and
                // the notification is cast to it. A failing cast or handler call is logged and not
                // rethrown, so the sender continues.
                Class to = Class.forName(notificationHandler.getParameterTypes()[0].getName(), true, meta.getService().getClassLoader());
                Object o = to.cast(not);
                notificationHandler.invoke(component, o);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Component " + meta.getName() + ": Unable to call method marked with annotation NotificationHandler: " + e.getMessage(), e);
            }
        }
    }

    /**
     * @return Returns the meta.
     */
    public ComponentMetaInfo getMeta() {
        return meta;
    }

    /**
     * Inner class working directly on the outer listenToRemote list. It retries the queued pairs
     * every 60 seconds until all are registered or the component stops.
     */
    class Worker extends Thread {

        /**
         * The outer runner, registered as the listener on each remote server.
         */
        private ComponentRunner runner;

        public Worker(ComponentRunner runner) {

            // Gives the thread the name "Worker".
            super("Worker");
            this.runner = runner;
        }

        @Override
        public void run() {

            // Each round tries every queued pair with fresh connections, until the list is empty.
            while (!listenToRemote.isEmpty()) {
                // Connectors opened in this round. Ones that served a successful subscription
                // leave the map, so only unused ones are closed at the end of the round.
                Map<String, JMXConnector> map = new HashMap<String, JMXConnector>();
                for (int i = 0; i < listenToRemote.size(); i += 2) {
                    String url = listenToRemote.get(i);
                    String comp = listenToRemote.get(i + 1);

                    JMXConnector connector = map.get(url);
                    try {
                        MBeanServerConnection server;
                        if (connector == null) {
                            connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
                            map.put(url, connector);
                            server = connector.getMBeanServerConnection();
                        } else {
                            server = connector.getMBeanServerConnection();
                        }
                        server.addNotificationListener(new ObjectName(comp), runner, null, COMPONENT_EVENT);
                        // The connection stays open until stop, since closing it would drop the listener.
                        map.remove(url);
                        connectors.add(connector);
                        // Remove the url and the component name of this pair
                        listenToRemote.remove(i);
                        listenToRemote.remove(i);
                        i -= 2;
                    } catch (MalformedURLException e) {
                        logger.severe("Unable to remote listen to " + comp + " on url " + url);
                    } catch (MalformedObjectNameException e) {
                        logger.severe("Unable to remote listen to " + comp + " on url " + url);
                    } catch (IOException e) {
                        logger.severe("Unable to remote listen to " + comp + " on url " + url);
                    } catch (InstanceNotFoundException e) {
                        logger.severe("Unable to remote listen to " + comp + " on url " + url);
                    }
                }
                // Connections opened in this round that added no listener are closed at its end; the
                // next round opens new ones.
                for (JMXConnector connector : map.values()) {
                    try {
                        connector.close();
                    } catch (IOException e) {
                        logger.log(Level.FINE, "Error while disconnecting from jmx connector", e);
                    }
                }
                try {
                    // Rounds are 60 s apart; stop interrupts the wait and ends the retries.
                    sleep(60000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
