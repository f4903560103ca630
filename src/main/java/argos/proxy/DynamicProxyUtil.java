package argos.proxy;

import argos.config.Config;
import argos.deploy.JarClassloader;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * DynamicProxyUtil is a helper class for creating DynamicProxies.
 * 
 * If no classloader is given, the proxy is created with the classloader
 * loaded from DynamicProxy.jar.
 * 
 * @see DynamicProxy
 */
public class DynamicProxyUtil {

	private static final Logger logger = Logger.getLogger(DynamicProxyUtil.class.getName());

	private static ObjectName dynamicProxyLoaderName;
	private static JarClassloader dynamicProxyLoader;

	/**
	 * Shared by all calls and starts at 0. It is only changed inside the class-level lock that
	 * every instrument overload holds.
	 */
	private static long counter = 0;

	/**
	 * Creates a DynamicProxy in the domain Argos for a Component.
	 * 
	 * @see DynamicProxy
	 * 
	 * @param componentName
	 *            - The component's name to proxy.
	 * @param component
	 *            - The component's MBean to proxy.
	 */
	public static synchronized ObjectName instrument(String componentName, Object component) {
		// The convenience overloads never append the counter, so each component name must be
		// unique within the domain. Otherwise createMBean fails and null is returned.
		return instrument(Config.get(Config.DEFAULT_ARGOS_DOMAIN), componentName, component, true, false, null);
	}

	/**
	 * Creates a DynamicProxy in the domain specified by the user.
	 * 
	 * @see DynamicProxy
	 * 
	 * @param domain
	 *            - Specifies the domain the DynamicProxy should be in.
	 * @param componentName
	 *            - The component's name to proxy.
	 * @param component
	 *            - The component's MBean to proxy.
	 */
	public static synchronized ObjectName instrument(String domain, String componentName, Object component, ObjectName classloader) {
		return instrument(domain, componentName, component, true, false, classloader);
	}

	/**
	 * Creates a DynamicProxy in the Argos domain.
	 * 
	 * @see DynamicProxy
	 * 
	 * @param name
	 *            - The component's name to proxy.
	 * @param component
	 *            - The component's MBean to proxy.
	 * @param verbose
	 *            - Passed on to the DynamicProxy.
	 */
	public static synchronized ObjectName instrument(String name, Object component, boolean verbose) {
		return instrument(Config.get(Config.DEFAULT_ARGOS_DOMAIN), name, component, verbose, false, null);
	}

	/**
	 * Creates a DynamicProxy.
	 * 
	 * This is the worker method.
	 * 
	 * @param domain
	 *            - The domain of the DynamicProxy's ObjectName.
	 * @param componentName
	 *            - The component's name you want to proxy.
	 * @param component
	 *            - The component's MBean that the DynamicProxy should call
	 *            methods on.
	 * @param verbose
	 *            - Passed on to the DynamicProxy.
	 * @param addCounter
	 *            - Appends a running counter to the MBean name.
	 * @return ObjectName - The ObjectName of the created DynamicProxy, or null
	 *         on failure.
	 */
	public static synchronized ObjectName instrument(String domain, String componentName, Object component, Boolean verbose, Boolean addCounter, ObjectName classLoader) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			String mbeanName = componentName;

			// appends the counter
			if (addCounter) {
				// For example, "Foo" with the counter at 3 becomes "Foo3". The proxy itself still
				// receives the unsuffixed componentName.
				mbeanName += (counter++);
			}
			// creates the object name
			ObjectName name = createObjectName(domain, mbeanName);

			// load jar if the class loader is not yet set
			if (classLoader == null) {
				// The loader must be registered first so that createMBean can find it by
				// dynamicProxyLoaderName.
				getDynamicProClassloader();

				// create the proxy
				server.createMBean(JarClassloader.DYNAMIC_PROXY_CLASS_NAME, name, dynamicProxyLoaderName, new Object[] { componentName, component, verbose }, new String[] {
						String.class.getName(), Object.class.getName(), Boolean.class.getName() });
			} else {
				// create the proxy
				server.createMBean(JarClassloader.DYNAMIC_PROXY_CLASS_NAME, name, classLoader, new Object[] { componentName, component, verbose }, new String[] {
						String.class.getName(), Object.class.getName(), Boolean.class.getName() });
			}

			return name;
		} catch (Exception e) {
			// Any failure, such as a malformed name or an ObjectName already registered, is logged
			// and reported as null rather than thrown.
			logger.log(Level.WARNING, "Unable to instrument " + componentName, e);

			return null;
		}
	}

	/**
	 * For adding a domain to a name.
	 * 
	 * This is split out so it can be used else where.
	 */
	public static ObjectName createObjectName(String objectDomainName, String objectName) throws MalformedObjectNameException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// The result has the single key "name". For example, domain "Argos" and "Foo3" give
		// Argos:name=Foo3. An unquoted value containing characters such as ',', '=' or ':' makes
		// ObjectName throw MalformedObjectNameException.
		table.put("name", objectName);
		return new ObjectName(objectDomainName, table);
	}

	/**
	 * Loads and registers, once, the classloader that is used to create
	 * DynamicProxies.
	 */
	public static synchronized JarClassloader getDynamicProClassloader() {
		// Only the first call builds and registers the loader. The class lock prevents two threads
		// from both creating it.
		if (dynamicProxyLoader == null) {
			URL[] url = new URL[1];
			try {
				// The jar path is resolved against the working directory at the time of the first
				// call.
				url[0] = new URL("file:" + new File(JarClassloader.DYNAMIC_PROXY).getAbsolutePath());
			} catch (MalformedURLException e) {
				logger.log(Level.SEVERE, "Unable to create DynamicProxy classloader.", e);
			}

			// create the classloader
			dynamicProxyLoader = new JarClassloader(url);

			// register it
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			try {
				// This fixed name can be registered only once in the platform MBean server. The
				// null check above keeps this code from running twice.
				dynamicProxyLoaderName = new ObjectName("Classloaders:name=DynamicProxyClassLoader");
				server.registerMBean(dynamicProxyLoader, dynamicProxyLoaderName);

				logger.info("DynamicProxy's classloader registered.");

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to register DynamicProxy classloader.", e);
			}
		}

		return dynamicProxyLoader;
	}
}
