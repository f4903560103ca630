package argos;

import argos.config.Config;
import argos.deploy.ComponentManager;
import argos.deploy.HotDeployer;
import argos.logging.Console;
import argos.naming.NamingService;
import argos.proxy.DynamicProxyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.RMISecurityManager;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * <p>
 * This is the main class for Argos. It starts the micro kernel and the
 * {@link HotDeployer deployer} that loads the services.
 * </p>
 * 
 * <p>
 * This micro kernel uses dynamic proxy's for the instrumentation of the
 * different components.
 * </p>
 * 
 * <p>
 * To read the config file use the class {@link Config}. It loads the
 * config.properties file from the file system.
 * </p>
 */
public class Argos {

	private static final Logger logger = Logger.getLogger(Argos.class
			.getName());

	public static void main(String[] args) {

		long startTime = System.currentTimeMillis();

		// The policy property is set before the security manager is installed so the RMI security
		// manager reads argos.policy when it first checks permissions.
		System.setProperty("java.security.policy", "argos.policy");

		// An already installed security manager is kept; only a missing one is replaced.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new RMISecurityManager());

		// Bind MBean console
		System.setErr(Console.console);

		// Creating the Config singleton loads config.properties and creates the temp folder, so
		// later steps can look up keys.
		Config config = Config.getInstance();
		// Config file will be loaded

		// Create log folder
		File logFolder = new File("logs");
		// If a plain file named logs exists, mkdir fails and the folder is not created; the result
		// is not checked.
		if (!logFolder.exists() || !logFolder.isDirectory())
			logFolder.mkdir();

		// Load log configuration file
		// Logging is configured from the same config.properties file that Config reads;
		// messages logged before this use the default configuration.
		try (FileInputStream in = new FileInputStream(Config.CONFIG_FILE)) {
			LogManager.getLogManager().readConfiguration(in);
			logger.info("Log configuration file loaded.");
		} catch (IOException e) {
			logger.severe("Unable to read log config file: "
					+ "IOException" + e.getMessage());
		}

		// Get mbean server
		ManagementFactory.getPlatformMBeanServer();
		logger.info("MBean server created.");

		// Instrument console and config
		// The names given here become the component names under which each object is instrumented.
		DynamicProxyUtil.instrument("Console", Console.console);
		DynamicProxyUtil.instrument("Config", config);

		// Register component manager
		DynamicProxyUtil.instrument("ComponentManager", ComponentManager.getInstance());
		logger.info("Component Manager created.");

		DynamicProxyUtil.instrument("NamingService", NamingService.getInstance());
		logger.info("Naming service created.");

		// Start hot deployer (and mbean)
		HotDeployer deployer = HotDeployer.getInstance();
		// The extra false argument is passed only for the deployer; the other components use the
		// two-argument form.
		DynamicProxyUtil.instrument("HotDeployer", deployer, false);
		// The deployer starts only after the component manager is instrumented.
		deployer.start();
		logger.info("Hot deployer started.");

		// start shutdown hook
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());

		long launchTime = System.currentTimeMillis();
		// Elapsed milliseconds divided by 1000, e.g. 1250 ms gives 1.25 s.
		double launchTimeSec = (launchTime - startTime) / 1000D;
		logger.info("Argos micro kernel started" + " successfully in "
				+ launchTimeSec + "s.");

	}
}
