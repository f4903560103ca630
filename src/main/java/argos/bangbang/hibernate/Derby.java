/*
 * Runs a Derby network server configured through setters for the home folder, temp folder, log
 * file name and one user's credentials. start() writes these as JVM-wide system properties,
 * creates and starts the server, instruments it, then loads the client JDBC driver; stop() shuts
 * it down. All setters must run before start(), as a null value makes System.setProperty throw.
 */
package argos.bangbang.hibernate;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.Init;
import argos.annotation.Unload;
import argos.proxy.DynamicProxyUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import org.apache.derby.impl.drda.NetworkServerControlImpl;

@Description("Derby")
public class Derby {

	/**
	 * Loaded at the end of start() and also used by Hibernate as its connection driver class.
	 */
	public static final String DRIVER = "org.apache.derby.jdbc.ClientDriver";
	private static final Logger logger = Logger.getLogger(Derby.class.getName());

	private NetworkServerControlImpl derbyNetworkServer;
	private String derbyHome;
	private String derbyTemp;
	private String derbyLog;
	private String username;
	private String password;

	@Init
	@Impact(Impact.ACTION)
	@Description("Starts derby")
	public void start() {

		//Create derby log if not exisits
		File derbyLogFile = new File(derbyHome + "/" + derbyLog);
		// A failure to create the log file is ignored and startup carries on.
		if(!derbyLogFile.exists()){
			try {
				derbyLogFile.createNewFile();
			} catch (IOException e) {
				//Empty
			}
		}
		
		// These properties are set before the server is created so that it boots with them.
		System.setProperty("derby.system.home", derbyHome);
		System.setProperty("derby.connection.requireAuthentication", "true");
		System.setProperty("derby.authentication.provider", "BUILTIN");
		System.setProperty("derby.storage.tempDirectory", derbyTemp);
		System.setProperty("derby.stream.error.file", derbyLog);
		// Defines the BUILTIN user, so username app and password pw give derby.user.app=pw.
		System.setProperty("derby.user." + username, password);
		

		try {
			derbyNetworkServer = new NetworkServerControlImpl();
		} catch (Exception ex) {
			logger.severe("Unable to create Derby Network Server, exception: " + ex.getMessage());
		}

		// If construction failed, the field is null and the resulting exception is caught and
		// logged here.
		try {
			derbyNetworkServer.start(new PrintWriter(System.out));
			// The Hibernate connection URL also targets localhost:1527.
			logger.info("Derby started on port 1527.");
			DynamicProxyUtil.instrument("Database","DerbyNetworkServer",derbyNetworkServer,false,false,null);
			
		} catch (Exception ex) {
			logger.severe("Unable to start Derby Network Server, exception: " + ex.getMessage());
		}

		try {
			//Load the network client driver
			Class.forName(DRIVER);
		} catch (ClassNotFoundException e) {
			logger.severe("Unable to load JDBC driver, database not started correctly.");
		}

	}

	@Impact(Impact.ACTION)
	@Description("Stops derby")
	@Unload
	public void stop() {
		
		// If start() never created the server, the exception is caught and logged.
		try {
			derbyNetworkServer.shutdown();
		} catch (Exception ex) {
			logger.severe("Exception while stoping derby: " + ex.getMessage());
		}
	}

	public NetworkServerControlImpl getDerbyNetworkServer() {
		return derbyNetworkServer;
	}

	public String getDerbyHome() {
		return derbyHome;
	}

	public void setDerbyHome(String derbyHome) {
		this.derbyHome = derbyHome;
	}

	public String getDerbyLog() {
		return derbyLog;
	}

	public void setDerbyLog(String derbyLog) {
		this.derbyLog = derbyLog;
	}

	public String getDerbyTemp() {
		return derbyTemp;
	}

	public void setDerbyTemp(String derbyTemp) {
		this.derbyTemp = derbyTemp;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
