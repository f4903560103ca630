package argos.config;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.RemoveInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads the config.properties file directly from the file system
 * 
 * 
 */
@Description("This MBean reads the config.properties file and makes the"
		+ " configuration availible")
public class Config {

	private static final Logger logger = Logger.getLogger(Config.class
			.getName());

	/**
	 * Created lazily by getInstance, which is synchronized so only one instance is built.
	 */
	private static Config singelton;

	/** Name of the configuration file */
	public static final String CONFIG_FILE = "config.properties";

	/** Name of the file that holds deploy informations */
	public static final String DEPLOY_DESCRIPTOR = "deploy.xml";

	/** Temp folder key */
	public static final String TEMP_FOLDER = "tempFolder";

	public static final String BANG_BANG = "!!";

	/** Default ArgosDomain */
	public static final String DEFAULT_ARGOS_DOMAIN = "ArgosDomain";

	/** Default BangBangDomain */
	public static final String DEFAULT_BANGBANG_DOMAIN = "BangBangDomain";

	/** Default ComponentDomain */
	public static final String DEFAULT_COMPONENT_DOMAIN = "ComponentsDomain";

	/** The deploy artefacts folder key */
	public static final String DEFAULT_DEPLOY_FOLDER = "deployFolder";

	/** Contains the key/value pairs of the config file. */
	private Properties properties;

	/**
	 * Init configuration
	 */
	private Config() {
		properties = new Properties();

		// Must run before the temp folder lookup, which depends on the loaded keys.
		load();

		// create temp folder, where the key is set
		String tempFolder = lookup(TEMP_FOLDER);
		if (tempFolder != null)
			new File(tempFolder).mkdir();

		logger.finest("Config file loaded correctly.");
	}

	/**
	 * Calling this operation will load the config file again.
	 */
	@Description("Calling this operation will load the config file again.")
	@Impact(Impact.ACTION)
	public void load() {
		// On any IOException the properties keep whatever they held; a reload adds to the
		// existing keys and never removes them.
		try (FileInputStream fInput = new FileInputStream(CONFIG_FILE)) {
			properties.load(fInput);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to load config file", e);
		}
	}

	/**
	 * Calling this operation will return the info (from config file) for the
	 * given key.
	 */
	@Description("Calling this operation will return the info (from "
			+ "config file) for the given key.")
	@Impact(Impact.INFO)
	public String lookup(String key) {
		return lookup(key, true);
	}

	/**
	 * Calling this operation will return the info (from config file) for the
	 * given key.
	 */
	@Description("Calling this operation will return the info (from "
			+ "config file) for the given key.")
	@Impact(Impact.INFO)
	public String lookup(String key, boolean verbose) {
		Object result = properties.get(key);

		// Only a missing key is reported; an empty value returns an empty string.
		if (verbose && result == null)
			logger.severe(key + " key didnt give any information!");

		if (result == null)
			return null;
		// Values are trimmed, so trailing spaces in the file are dropped.
		return result.toString().trim();
	}

	/**
	 * Get instance of the config class
	 */
	public synchronized static Config getInstance() {
		if (singelton == null)
			singelton = new Config();

		return singelton;
	}

	/**
	 * Get a value from the config instance
	 * 
	 * @param key
	 *            Get the value from this key
	 */
	public static String get(String key) {
		return getInstance().lookup(key);
	}

	/**
	 * Returns the live Properties object; changes made through it are not written to the file.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Add a property to the Config properties and also append the new
	 * key/value pair to the config file. If the key already exists in the
	 * properties it is overwritten.
	 * 
	 */
	@RemoveInstrumentation
	public void addProperty(String key, String value) {
		// The in-memory value is set even if writing the file fails.
		properties.put(key, value);

		try {
			// The file is opened in append mode, so a repeated key adds a new line; when reloaded,
			// the last line wins.
			PrintStream out = new PrintStream(new FileOutputStream(new File(
					CONFIG_FILE), true));
			out.println(key + "=" + value);
			out.close();
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "Unable to add property "
					+ "to config file: " + e.getMessage(), e);
		}
	}
}
