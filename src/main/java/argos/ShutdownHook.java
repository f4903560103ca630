/*
 * Thread registered as a JVM shutdown hook: it flags the console as exiting, shuts down all
 * components through the component manager, then deletes the temp folder.
 */
package argos;

import argos.deploy.ComponentManager;
import argos.logging.Console;
import argos.metadata.ServiceMetaInfo;

public class ShutdownHook extends Thread {

	public ShutdownHook() {
		super("ShutdownHook");
	}

	@Override
	public void run() {
		System.out.println("Shutdown detected, stopping all services.");

		// setting console to exit
		Console.console.setExiting();

		ComponentManager.getInstance().shutdown();

		// and delete tmp folder
		ServiceMetaInfo.cleanUpTempFolder();
	}

}
