package argos.naming;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.RemoveInstrumentation;
import argos.deploy.ComponentManager;
import argos.deploy.HotDeployer;
import argos.logging.Console;
import argos.metadata.ComponentMetaInfo;
import argos.metadata.ServiceMetaInfo;
import argos.proxy.NotificationProxy;
import argos.util.ComponentComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The Naming Service.
 * 
 * This is a singleton class. It has lookup methods (metadata to component,
 * component name to component, etc).
 */
@Description("This component used used to see what components are availible in the system")
public class NamingService {

	private static final Logger logger = Logger.getLogger(NamingService.class.getName());

	// singleton instance
	private static NamingService singelton = new NamingService();

	/**
	 * Singleton accessor.
	 */
	public static NamingService getInstance() {
		return singelton;
	}

	/**
	 * componentMetaToComponent decides whether a component is registered. addComponent and
	 * removeComponent keep the other three component maps in step with it.
	 */
	private Map<ComponentMetaInfo, Object> componentMetaToComponent;
	private Map<Object, ComponentMetaInfo> componentToComponentMeta;
	private Map<File, ServiceMetaInfo> fileToService;
	/**
	 * Holds each service file's lastModified value from the moment addService ran. isNewer
	 * compares against it.
	 */
	private Map<File, Long> timestamps;
	private List<NotificationProxy> proxies;

	private Map<String, ComponentMetaInfo> stringToComponentMeta;
	private Map<String, ComponentMetaInfo> mbeanToComponentMeta;
	private Map<String, ServiceMetaInfo> stringToService;

	private List<File> loadedFiles;

	/**
	 * Just initializes the maps and lists.
	 */
	private NamingService() {
		stringToComponentMeta = new HashMap<String, ComponentMetaInfo>();
		componentMetaToComponent = new HashMap<ComponentMetaInfo, Object>();
		componentToComponentMeta = new HashMap<Object, ComponentMetaInfo>();
		mbeanToComponentMeta = new HashMap<String, ComponentMetaInfo>();
		stringToService = new HashMap<String, ServiceMetaInfo>();
		fileToService = new HashMap<File, ServiceMetaInfo>();
		timestamps = new HashMap<File, Long>();
		proxies = new ArrayList<NotificationProxy>();
		loadedFiles = new ArrayList<File>();
	}

	/**
	 * Add a component to metadata map.
	 */
	@Impact(Impact.ACTION)
	@Description("Adds a component")
	public synchronized boolean addComponent(ComponentMetaInfo meta, Object mbean) {
		// see if it's already there
		String name = meta.getName();
		// Duplicates are found only by the meta key. A different meta with the same name or MBean
		// name replaces those entries in the name and MBean maps. A meta stored with a null mbean
		// reads as absent here, so it can be added again.
		if (componentMetaToComponent.get(meta) == null) {
			componentMetaToComponent.put(meta, mbean);
			componentToComponentMeta.put(mbean, meta);
			stringToComponentMeta.put(name, meta);
			mbeanToComponentMeta.put(meta.getMbeanName(), meta);

			logger.finest("Component added to naming service, " + name);
		} else {
			logger.severe("Didnt add component " + name + " to naming service, already exists.");

			return false;
		}

		return true;
	}

	/**
	 * Adds a notifcation proxy.
	 */
	@Impact(Impact.ACTION)
	@Description("Adds a notifcation proxy")
	public synchronized boolean addNotificationProxy(NotificationProxy proxy) {
		// Duplicate proxies are found with equals through a linear scan of the list.
		if (proxies.contains(proxy)) {
			logger.severe("Didnt add proxy " + proxy + " to naming service, already exists.");

			return false;
		} else {
			proxies.add(proxy);
		}

		return true;
	}

	/**
	 * Adds a service.
	 */
	@RemoveInstrumentation
	public synchronized void addService(ServiceMetaInfo service) {
		// Adding a service again under the same name or file replaces the map entries. loadedFiles
		// is a list, so it keeps one more entry each time.
		stringToService.put(service.getName(), service);
		fileToService.put(service.getFile(), service);
		// Only modifications after this moment make isNewer report the file as newer.
		timestamps.put(service.getFile(), service.getFile().lastModified());
		loadedFiles.add(service.getFile());
	}

	/**
	 * Get the metadata of all the components, sorted.
	 */
	@Impact(Impact.INFO)
	@Description("Gets all the components metadata")
	public synchronized List<ComponentMetaInfo> getAllComponentMetaData() {
		// Walks the name map, so there is one entry per component name.
		List<ComponentMetaInfo> list = new ArrayList<ComponentMetaInfo>();

		for (String key : stringToComponentMeta.keySet()) {
			list.add(stringToComponentMeta.get(key));
		}

		// HashMap iteration order is unspecified, so sorting gives callers a fixed order.
		Collections.sort(list, new ComponentComparator());

		return list;
	}

	/**
	 * A special lookup method to get special meta-components.
	 * 
	 * This function is simply getComponentByName, except there are "special"
	 * components under the !! namespace, see the implementation for details
	 */
	@RemoveInstrumentation
	public Object getBangBang(String name) {
		// "!!" names resolve to singletons that are never in the maps. They are checked first, so
		// a component registered under one of these names is never returned.
		if ("!!HotDeployer".equals(name)) {
			return HotDeployer.getInstance();
		} else if ("!!ComponentManager".equals(name)) {
			return ComponentManager.getInstance();
		} else if ("!!Console".equals(name)) {
			return Console.console;
		} else {
			return getComponentByName(name);
		}
	}

	/**
	 * Get the actual component by metadata.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a component")
	public Object getComponentByMeta(ComponentMetaInfo meta) {
		Object o = componentMetaToComponent.get(meta);
		if (o == null) {
			// A miss is logged and null is returned, so callers must handle null.
			logger.warning("Unable to find Component by ComonentMetaInfo: " + meta.getName());
		}

		return o;
	}

	/**
	 * Get the actual component by name.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a component, by name")
	public Object getComponentByName(String name) {
		// An unknown name yields a null meta, and the lookup then finds nothing, so the result is
		// null.
		Object o = componentMetaToComponent.get(stringToComponentMeta.get(name));
		if (o == null) {
			logger.warning("Unable to find Component by name: " + name);
		}

		return o;
	}

	/**
	 * Get the metadata from map by name.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a components metadata, by name")
	public ComponentMetaInfo getComponentMetaByName(String name) {
		return getComponentMetaByName(name, true);
	}

	/**
	 * Get the metadata from component map by name.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a components metadata, by name")
	public ComponentMetaInfo getComponentMetaByName(String name, boolean verbose) {
		ComponentMetaInfo meta = stringToComponentMeta.get(name);

		// Passing verbose as false lets callers probe for a component without logging a warning.
		if (verbose && meta == null) {
			logger.warning("Unable to find component meta data by name: " + name);
		}

		return meta;
	}

	/**
	 * Get the metadata by looking up the component.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a components metadata, by component")
	public ComponentMetaInfo getComponentMetaByComponent(Object component) {
		ComponentMetaInfo meta = componentToComponentMeta.get(component);

		if (meta == null) {
			// If the component is null and not registered, getClass throws NullPointerException
			// here.
			logger.warning("Unable to find component meta data by component: " + component.getClass());
		}

		return meta;
	}

	/**
	 * Get the metadata by looking up the mbean name.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up a components metadata, by mbean name")
	public ComponentMetaInfo getComponentMetaByMBeanName(String mbean) {
		ComponentMetaInfo meta = mbeanToComponentMeta.get(mbean);

		if (meta == null) {
			logger.warning("Unable to find component meta data by mbean name: " + mbean);
		}

		return meta;
	}

	/**
	 * Returns a list of all registered components.
	 */
	@Impact(Impact.INFO)
	@Description("Returns a list of all registered components")
	public synchronized List<ComponentMetaInfo> getComponentMetaDatas() {
		List<ComponentMetaInfo> results = new ArrayList<ComponentMetaInfo>();

		// Unlike getAllComponentMetaData, this list is not sorted and follows HashMap order.
		for (Iterator<ComponentMetaInfo> it = componentMetaToComponent.keySet().iterator(); it.hasNext();) {
			results.add(it.next());
		}

		return results;
	}

	/**
	 * Returns a list of all loaded files.
	 */
	@Impact(Impact.INFO)
	@Description("Returns a list of all loaded files")
	public List<File> getLoadedFiles() {
		// Returns the internal list itself, so it reflects later addService and removeService
		// calls.
		return loadedFiles;
	}

	/**
	 * Gets the notification proxy for the component.
	 */
	@Impact(Impact.INFO)
	@Description("Looks up the Notification proxy for the component")
	public synchronized NotificationProxy getNotificationProxy(Object object) {
		// HotDeployer and ComponentManager hold their own proxy and are never in the proxies list.
		// They are matched by identity before the scan.
		if (object == HotDeployer.getInstance()) {
			return HotDeployer.getInstance().proxy;
		}

		else if (object == ComponentManager.getInstance()) {
			return ComponentManager.getInstance().proxy;
		}

		else {
			for (Iterator<NotificationProxy> iterator = proxies.iterator(); iterator.hasNext();) {
				NotificationProxy np = iterator.next();
				// Matches by reference (==), not equals.
				if (np.getMbean() == object) {
					logger.finest("Found NotificationProxy for " + object.toString());

					return np;
				}
			}

			logger.severe("Didnt find NotificationProxy for " + object.toString());

			return null;
		}
	}

	/**
	 * Gets the service meta data, by name.
	 */
	@Description("Looks up a service by name.")
	@Impact(Impact.INFO)
	public ServiceMetaInfo getServiceByName(String name, boolean verbose) {
		ServiceMetaInfo s = stringToService.get(name);
		if (verbose && s == null) {
			logger.warning("Unable to find service by name: " + name);
		}

		return s;
	}

	/**
	 * Gets the service meta data, by name.
	 */
	@Impact(Impact.INFO)
	@Description("Gets the service meta data, by name")
	public ServiceMetaInfo getServiceByName(String name) {
		return getServiceByName(name, true);
	}

	/**
	 * Gets the service meta data, by file.
	 */
	@Description("Looks up a service by name.")
	@Impact(Impact.INFO)
	public ServiceMetaInfo getServiceByFile(File file) {
		return fileToService.get(file);
	}

	/**
	 * Gets the meta data of all services loaded.
	 */
	@Impact(Impact.INFO)
	@Description("Gets the meta data of all services loaded.")
	public synchronized List<ServiceMetaInfo> getAllServices() {
		List<ServiceMetaInfo> list = new ArrayList<ServiceMetaInfo>();

		// One entry per service name, in unspecified HashMap order.
		for (String name : stringToService.keySet()) {
			list.add(getServiceByName(name));
		}

		return list;
	}

	/**
	 * Checks if a component is loaded, by meta info.
	 */
	@Impact(Impact.INFO)
	@Description("Checks if a component is loaded, by meta info")
	public boolean isComponentLoaded(ComponentMetaInfo meta) {
		return this.componentMetaToComponent.containsKey(meta);
	}

	/**
	 * Checks if a component is loaded, by name.
	 */
	@Impact(Impact.INFO)
	@Description("Checks if a component is loaded, by name")
	public boolean isComponentLoaded(String name) {
		return this.stringToComponentMeta.containsKey(name);
	}

	/**
	 * Checks if a service is loaded, by file.
	 */
	@Impact(Impact.INFO)
	@Description("Checks if a service is loaded, by file")
	public boolean isFileLoaded(File file) {
		// A file counts as loaded only while its service is in fileToService. removeService clears
		// that entry.
		return getServiceByFile(file) != null;
	}

	/**
	 * Removes a component.
	 */
	@Impact(Impact.ACTION)
	@Description("Removes a component")
	public synchronized void removeComponent(ComponentMetaInfo meta) {
		String name = meta.getName();
		// The removed component object is the key of the reverse map, so it has to be taken from
		// this map first. An unregistered meta gives null here, and the removals by name and MBean
		// name still run.
		Object comp = componentMetaToComponent.remove(meta);
		stringToComponentMeta.remove(name);
		componentToComponentMeta.remove(comp);
		mbeanToComponentMeta.remove(meta.getMbeanName());
		proxies.removeIf(proxy -> proxy.getMbean() == comp);

		logger.finest("Removing component " + name + " from naming service");
	}

	/**
	 * Removes a service.
	 */
	@RemoveInstrumentation
	public synchronized void removeService(ServiceMetaInfo service) {
		stringToService.remove(service.getName());
		fileToService.remove(service.getFile());
		timestamps.remove(service.getFile());
		loadedFiles.remove(service.getFile());
	}

	/**
	 * Checks if an instance of a JAR file if newer than the one already loaded.
	 */
	@Description("Checks if a file is newer than the one already loaded")
	@Impact(Impact.ACTION)
	public boolean isNewer(File jarFile) {

		Long time = timestamps.get(jarFile);

		// A file with no recorded timestamp counts as newer. That covers a file never added and
		// one already removed.
		if (time == null) {
			return true;
		} else if (jarFile.lastModified() > time) {
			return true;
		} else {
			return false;
		}
	}

}
