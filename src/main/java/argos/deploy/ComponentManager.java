/*
 * Starts and stops deployable services and their components in dependency order, and reports each
 * step as a JMX notification. deploy turns jar files into service metadata. deployServices drops
 * any service that has a missing dependency, a service-level cycle, a component-level cycle or a
 * failed start, adds its file to the hot deployer's ignore list, and retries with the rest.
 * Starting a service builds its class loader from the loaders of its dependencies, then starts its
 * components in sorted order, stopping the ones already started if one fails. Stopping handles
 * dependents first. The runners map and the sequence counter are shared state of the single
 * instance.
 */
package argos.deploy;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.NotificationInfo;
import argos.annotation.NotificationSender;
import argos.config.Config;
import argos.metadata.CircleException;
import argos.metadata.ComponentMetaInfo;
import argos.metadata.DependencyMissingException;
import argos.metadata.Running;
import argos.metadata.ServiceMetaInfo;
import argos.naming.NamingService;
import argos.proxy.NotificationProxy;
import argos.util.graph.Graph;
import argos.util.graph.Node;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Used to start and stop components and services, in the order given by their dependencies.
 */
@Description("This mbean is responsible to loading and stoping components, in the right order")
public class ComponentManager  {
    private static final Logger logger = Logger.getLogger(ComponentManager.class.getName());
    /**
     * Created eagerly when the class loads, so the temp folder cleanup in the constructor runs
     * once, before any caller can deploy.
     */
    private static ComponentManager singelton = new ComponentManager();
    
    /**
     * Notification type strings passed to send; getNotificationInfo advertises each of them in one
     * entry.
     */
    public static final String SERVICE_STARTED = "SERVICE_STARTED";
    public static final String SERVICE_STOPPED = "SERVICE_STOPPED";
    public static final String SERVICE_LOADING = "SERVICE_LOADING";
    public static final String SERVICE_FAILED = "SERVICE_FAILED";
    public static final String COMPONENT_STOPPED = "COMPONENT_STOPPED";
    public static final String STOPPING_COMPONENT = "STOPPING_COMPONENT";
    public static final String STOPPING_SERVICE = "STOPPING_SERVICE";
    
    /**
     * Nothing in this class assigns it, yet send calls it unconditionally, so it must be set
     * before any start or stop that sends a notification.
     */
    @NotificationSender
    public NotificationProxy proxy;
    
    /**
     * Holds the runner of each started component so stop(ComponentMetaInfo) can find it. An entry
     * is added only after runner.start returned a component and is removed when the component
     * stops. Lookup depends on ComponentMetaInfo's equals and hashCode.
     */
    private Map<ComponentMetaInfo, ComponentRunner> runners = new HashMap<ComponentMetaInfo, ComponentRunner>();
    /**
     * Incremented on every send, so the first notification carries sequence number 0.
     */
    private long sequence = 0;

    /**
     * Clears leftover temp files first, then creates the temp folder; mkdir creates only the last
     * path element.
     */
    private ComponentManager() {
	ServiceMetaInfo.cleanUpTempFolder();
	File dir = new File(Config.get(Config.TEMP_FOLDER));
	dir.mkdir();
    }
    
    /**
     * Loads the services in the given files and starts them. Files that cannot be
     * loaded are ignored by the hot deployer.
     * 
     * @param files Each file in the list will be a jar file containing a service.
     */
    @Description("Loads a list of services.")
    @Impact(Impact.ACTION)
    public void deploy(List<File> files) {
	// A file that fails to parse is logged and ignored, and the remaining files still go on to
	// deployServices.
	List<ServiceMetaInfo> services = new ArrayList<ServiceMetaInfo>();
	for (File file : files) {
	    try {
		ServiceMetaInfo meta = new ServiceMetaInfo(file);
		services.add(meta);
	    }
	    catch (Exception e) {
		logger.log(Level.SEVERE, "Unable to deploy file " + file.getName() + ": " + e.getMessage(), e);
		HotDeployer.getInstance().addIgnore(file);
	    }
	}
	deployServices(services);
    }
    
    /**
     * Recursive: each failure removes the offending services and restarts every check on a smaller
     * list. A call either starts all remaining services in order or hands off to a recursive call
     * and returns. An empty list does nothing.
     */
    private void deployServices(List<ServiceMetaInfo> services) {
	for (ServiceMetaInfo service : services) {
	    // All dependency links are cleared before any are rebuilt, so links from an earlier pass,
	    // which may name services removed since, do not carry into setupDependencies.
	    service.resetDependencies();
	}

	for (ServiceMetaInfo service : services) {
	    try {
		service.setupDependencies(services);
	    }
	    catch (DependencyMissingException e) {
		// Removing inside the for-each is followed at once by return, so the iterator is never
		// advanced after the change.
		services.remove(service);
		service.resetDependencies();
		HotDeployer.getInstance().addIgnore(service.getFile());
		logger.log(Level.SEVERE, "Loading " + service.getName() + " failed: " + e.getMessage(), e);
		deployServices(services);
		return;
	    }
	}

	// If the services form a cycle, every service in it is ignored and removed, and the rest are
	// checked again from scratch.
	List<Node> circle = Graph.findCircle(services);
	if (circle != null) {
	    logger.severe(CircleException.createExceptionMessage(circle));
	    for (Node node : circle) {
		ServiceMetaInfo service = (ServiceMetaInfo) node;
		HotDeployer.getInstance().addIgnore(service.getFile());
		service.resetDependencies();
		logger.log(Level.SEVERE, "Loading " + service.getName() + " failed.");
	    }
	    services.removeAll(circle);
	    deployServices(services);
	    return;
	}

	for (ServiceMetaInfo service : services) {
	    // A cycle among one service's components removes the owning service of every component in
	    // the cycle, then everything is rechecked.
	    circle = Graph.findCircle(service.getComponentMetaInfo());
	    if (circle != null) {
		logger.severe(CircleException.createExceptionMessage(circle));

		for (Node node : circle) {
		    ComponentMetaInfo comp = (ComponentMetaInfo) node;
		    HotDeployer.getInstance().addIgnore(comp.getService().getFile());
		    services.remove(comp.getService());
		    comp.getService().resetDependencies();
		}
		logger.log(Level.SEVERE, "Loading " + service.getName() + "failed.");
		deployServices(services);
		return;
	    }
	}
	// The comparison defined by ServiceMetaInfo gives the start order; the cycle checks above run
	// first.
	Collections.sort(services); // sets start order
	for (int i = 0; i < services.size(); i++) {
	    ServiceMetaInfo service = services.get(i);
	    // On a start failure, services already started stay running and only those after index i
	    // are passed on. With sorted [A, B, C] and B failing, A keeps running, B is ignored, and
	    // deployServices reruns every check on [C] alone.
	    if (!start(service)) {
		List<ServiceMetaInfo> deploy = new ArrayList<ServiceMetaInfo>();
		for (int j = i + 1; j < services.size(); j++) {
		    deploy.add(services.get(j));
		}
		HotDeployer.getInstance().addIgnore(service.getFile());
		service.resetDependencies();
		deployServices(deploy);
		return;
	    }
	}
    }

    @Impact(Impact.ACTION)
    @Description("Starts the given service.")
    public boolean start(ServiceMetaInfo meta) {
	// An already-running service yields true with a warning, so callers that only check the result
	// treat it as started.
	if (!meta.isRunning()) {
	    // This path returns false without sending SERVICE_FAILED or adding to the ignore list;
	    // deployServices does the ignoring.
	    if (!meta.createTempFile())
		return false;
	    // setupClassLoader finds dependencies through NamingService, which gets a service only at
	    // addService below, after it fully started, so dependencies must be started before this
	    // one.
	    setupClassLoader(meta);
	    send(SERVICE_LOADING, meta);
	    List<ComponentMetaInfo> started = new ArrayList<ComponentMetaInfo>();
	    List<ComponentMetaInfo> components = meta.getComponentMetaInfo();
	    // Sorts the service's own component list in place, which sets the component start order.
	    Collections.sort(components);
	    for (ComponentMetaInfo comp : components) {
		if (start(comp)) {
		    started.add(comp);
		}
		else {
		    logger.severe("Starting " + comp.getName() + " failed.");
		    // Stops only the components this call started, in start order; stop(ComponentMetaInfo)
		    // also stops each one's dependents first.
		    for (ComponentMetaInfo stopComp : started) {
			logger.severe("Stopping " + stopComp.getName() + ".");
			stop(stopComp);
		    }
		    HotDeployer.getInstance().addIgnore(meta.getFile());
		    send(SERVICE_FAILED, meta);
		    return false;
		}
	    }
	    // Registered and marked running only after every component started, so a failed service is
	    // never added to NamingService.
	    NamingService.getInstance().addService(meta);
	    meta.setRunning(true);
	    send(SERVICE_STARTED, meta);
	    
	    String logMsg;
	    if (meta.getName().startsWith(Config.BANG_BANG)) {
		logMsg = "BangBang service " + meta + " started.";
	    }
	    else {
		logMsg = "Service " + meta + " was started.";
	    }
	    
	    logger.info(logMsg);
	    return true;
	}
	else {
	    logger.warning("Tried starting service " + meta.getName() + " which is already running.");
	    return true;
	}
    }

    /**
     * Returns false only when the runner yields no component. The runner is kept and the component
     * registered only on success, so a failure leaves no entry in runners.
     */
    private boolean start(ComponentMetaInfo meta) {
	if (meta.isRunning()) {
	    logger.warning("Tried starting component " + meta.getName() + " which is already running.");
	    return true;
	}

	ComponentRunner runner = new ComponentRunner(meta);
	Object component = runner.start();
	if (component == null) {
	    return false;
	}
	runners.put(meta, runner);
	NamingService.getInstance().addComponent(meta, component);
	meta.setRunning(true);
	return true;
    }

    /**
     * Dependencies not found by name are logged and skipped, so the resulting loader has no parent
     * for them.
     */
    private void setupClassLoader(ServiceMetaInfo meta) {	// Create classloader
	List<ServiceMetaInfo> services = new ArrayList<ServiceMetaInfo>();
	for (String service : meta.getDependencies()) {
	    ServiceMetaInfo depends = NamingService.getInstance().getServiceByName(service);
	    if (depends == null) {
		logger.severe("Unable to create class loader for service " + meta.getName() + " dependencies not in place, bug?");
	    }
	    else {
		services.add(depends);
	    }
	}

	// Minimize classloader cluster
	for (int i = 0; i < services.size(); i++) {
	    ServiceMetaInfo s1 = services.get(i);
	    for (int j = 0; i < services.size(); j++) {
		ServiceMetaInfo s2 = services.get(j);
		if (i == j) {
		    break;
		}
		if (s1.dependsOn(s2)) {
		    services.remove(j);
		    // Removing index j shifts later elements left. When j is at or before i, i is
		    // decremented to keep pointing at s1, and j-- revisits the element that moved into
		    // slot j.
		    if (j <= i) {
			i--;
		    }
		    j--;
		}
	    }
	}
	
	List<OpenClassLoader> loaders = new ArrayList<OpenClassLoader>();
	for (ServiceMetaInfo service : services) {
	    loaders.add(new OpenClassLoader(service.getClassLoader()));
	}
	
	// No dependencies gives a plain jar loader, one gives that dependency's loader as parent, and
	// several give a ChainClassLoader over all of them, each wrapped in OpenClassLoader.
	if (loaders.isEmpty()) {
	    meta.setClassLoader(JarClassloader.getInstance(meta));
	}
	else if (loaders.size() == 1) {
	    meta.setClassLoader(JarClassloader.getInstance(meta, loaders.get(0)));
	}
	else {
	    meta.setClassLoader(JarClassloader.getInstance(meta, new ChainClassLoader(loaders)));
	    logger.info("Service " + meta.getName() + " using chain classloader.");
	}
    }

    /**
     * Redeploy this services. This method should be used if the code 
     * has changed for some specific service.
     *
     * @param files Files of the services to redeploy
     */
    @Description("Redeployes the given services")
    @Impact(Impact.ACTION)
    public void redeploy(List<File> files) {
	// Files with no loaded service are skipped with a warning.
	List<ServiceMetaInfo> metas = new ArrayList<ServiceMetaInfo>();
	for (File file : files) {
	    ServiceMetaInfo meta = NamingService.getInstance().getServiceByFile(file);
	    if (meta == null) {
		logger.warning("Cant redploy not loaded file " + file.getName() + ".");
	    }
	    else {
		metas.add(meta);
	    }
	}
	// stop returns the temp file of each stopped service, dependents included. Redeploying A, when
	// B depends on A, yields files for B and A, so both are redeployed. Only each file name is
	// kept and resolved against the deploy folder.
	List<File> stopped = stop(metas);
	List<File> deployFiles = new ArrayList<File>();
	for (File file : stopped) {
	    deployFiles.add(new File(Config.get(Config.DEFAULT_DEPLOY_FOLDER) + "/" + file.getName()));
	}
	deploy(deployFiles);
    }

    /**
     * Stops the given services
     * 
     * @param services Services to be stopped
     */
    @Description("Stops the given services")
    @Impact(Impact.ACTION)
    public List<File> stop(List<ServiceMetaInfo> services) {
	// One list is shared across all given services, so a service reached from two of them is still
	// recorded once.
	List<File> stopped = new ArrayList<File>();
	for (ServiceMetaInfo meta : services) {
	    stop(meta, stopped);
	}
	return stopped;
    }

    /**
     * Depth-first: services that depend on this one are stopped, and their files recorded, before
     * this one. For example, if B depends on A, stopping A yields [B, A]. A service reached twice,
     * such as one that depends on two of the given services, is recorded once.
     */
    private void stop(ServiceMetaInfo service, List<File> files) {
	for (Node node : service.dependsOnThis) {
	    stop((ServiceMetaInfo) node, files);
	}
	stop(service);
	if (!files.contains(service.getTempFile())) {
	    files.add(service.getTempFile());
	}
    }

    /**
     * Stops the given service.
     * 
     * @param service the service to stop.
     */
    @Impact(Impact.ACTION)
    @Description("Stops the given service.")
    public void stop(ServiceMetaInfo service) {
	// Components stop before cleanUp and before removal from NamingService. Failure to unregister
	// the class loader MBean only logs a warning, so SERVICE_STOPPED is still sent.
	if (service.isRunning()) {
	    send(STOPPING_SERVICE, service);
	    stopComponents(service.getComponentMetaInfo());
	    service.cleanUp();
	    NamingService.getInstance().removeService(service);
	    service.setRunning(false);
	    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	    try {
		ObjectName classLoaderName =
		    new ObjectName("Classloaders:name=" + service.getName());
		if (mbeanServer.isRegistered(classLoaderName)) {
		    mbeanServer.unregisterMBean(classLoaderName);
		}
	    }
	    catch (Exception e) {
		logger.log(Level.WARNING, "Unable to remove classloader for service " + service.getName(), e);
	    }
	    send(SERVICE_STOPPED, service);
	    logger.info("Stopped service " + service.getName());
	}
	else {
	    logger.warning("Trying to stop service " + service.getName() + " that is not running.");
	}

    }

    /**
     * Stops the given component.
     * 
     * @param component the component to stop
     */
    @Impact(Impact.ACTION)
    @Description("Stops the given component.")
    public void stop(ComponentMetaInfo component) {
	// Dependent components are stopped recursively before this runner stops. A running component
	// with no runner entry is left as it is, with no log.
	if (component.isRunning()) {
	    ComponentRunner runner = runners.get(component);
	    if (runner != null) {
		send(STOPPING_COMPONENT, component);
		for (Node temp : component.dependsOnThis) {
		    stop((ComponentMetaInfo) temp);
		}
		runner.stop();
		runners.remove(component);
		NamingService.getInstance().removeComponent(component);
		component.setRunning(false);
		logger.info("Stopped component: " + component.getName());
		send(COMPONENT_STOPPED, component);
	    }
	}
	else {
	    logger.warning("Trying to stop component " + component.getName() + " that is not running.");
	}
    }

    /**
     * Components already stopped through an earlier dependent recursion only produce a warning
     * here.
     */
    private void stopComponents(List<ComponentMetaInfo> components) {
	for (ComponentMetaInfo component : components) {
	    stop(component);
	}
    }

    /**
     * Stops service by service name.
     * 
     * @param name the name of the service to stop.
     */
    @Description("Stops a service by service name.")
    @Impact(Impact.ACTION)
    public boolean stopService(String name) {
	ServiceMetaInfo service = NamingService.getInstance().getServiceByName(name);
	if (service == null)
	    return false;

	// The file is put on the ignore list before stopping; startService removes it again. Returns
	// false only when no service has this name.
	HotDeployer.getInstance().addIgnore(service.getFile());
	stop(service);
	return true;
    }

    /**
     * Starts an service by filename.
     * 
     * @param name the filename of the service to start.
     */
    @Description("Starts a service by filename.")
    @Impact(Impact.ACTION)
    public boolean startService(String name) {
	// Only removes the ignore entry for this file in the deploy folder and returns removeIgnore's
	// result; nothing is started here directly.
	String filename = Config.get(Config.DEFAULT_DEPLOY_FOLDER) + "/" + name;
	return HotDeployer.getInstance().removeIgnore(new File(filename));
    }

    /**
     * Stops all loaded services
     */
    @Description("Stops all loaded services")
    @Impact(Impact.INFO)
    public void shutdown() {
	// The hot deployer is stopped before any service, then every registered service is stopped
	// together with its dependents.
	HotDeployer.getInstance().stopDeployer();
	stop(NamingService.getInstance().getAllServices());
    }

    @NotificationInfo
    public MBeanNotificationInfo[] getNotificationInfo() {
	// Seven entries, one for each notification type constant.
	MBeanNotificationInfo[] not = new MBeanNotificationInfo[7];
	not[0] = 
	    new MBeanNotificationInfo(new String[] {SERVICE_STARTED},
				      Notification.class.getName(), 
				      "Emitted when a new service is started.");
	not[1] = 
	    new MBeanNotificationInfo(new String[] {SERVICE_STOPPED},
				      Notification.class.getName(), 
				      "Emitted when a service is stopped.");
	not[2] = 
	    new MBeanNotificationInfo(new String[] {SERVICE_LOADING},
				      Notification.class.getName(), 
				      "Emitted when a service is loading.");
	not[3] = 
	    new MBeanNotificationInfo(new String[] {SERVICE_FAILED},
				      Notification.class.getName(), 
				      "Emitted when a service failed loading.");
	not[4] = 
	    new MBeanNotificationInfo(new String[] {COMPONENT_STOPPED},
				      Notification.class.getName(), 
				      "Emitted when a component has been stopped.");
	not[5] = 
	    new MBeanNotificationInfo(new String[] {STOPPING_COMPONENT},
				      Notification.class.getName(), 
				      "Emitted when a component is being stopped.");
	not[6] = 
	    new MBeanNotificationInfo(new String[] {STOPPING_SERVICE},
				      Notification.class.getName(), 
				      "Emitted when a service is being stopped.");
	return not;
    }

    public static ComponentManager getInstance() {
	return singelton;
    }
    
    /**
     * The source is this class's name, the message is the service or component name, and the
     * metadata object itself travels as user data.
     */
    private void send(String type, Running metadata) {
	Notification not = 
	    new Notification(type, getClass().getName(), sequence++, metadata.getName());
	not.setUserData(metadata);
	proxy.send(not);
    }
    
}
