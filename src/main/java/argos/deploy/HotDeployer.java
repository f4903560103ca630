/*
 * Polls a directory on its own thread for .jar files and sorts each into new deployments,
 * redeployments of newer files, or stops for loaded files that have disappeared, handing each
 * batch to ComponentManager. A jar is examined only once its size is unchanged across a 10 ms
 * check, so files still being copied are not picked up. Files on the ignore list are skipped until
 * their modification time changes. stopDeployer clears the running flag, which ends the loop at
 * its next check.
 */
package argos.deploy;

import argos.annotation.Description;
import argos.annotation.Instrument;
import argos.annotation.NotificationInfo;
import argos.annotation.NotificationSender;
import argos.annotation.RemoveInstrumentation;
import argos.config.Config;
import argos.metadata.ServiceMetaInfo;
import argos.naming.NamingService;
import argos.proxy.NotificationProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;

/**
 * Loads new jar files (services).
 */
@RemoveInstrumentation
@Description("Loads new jar files (services)")
public class HotDeployer extends Thread {

	private static final Logger logger = Logger.getLogger(HotDeployer.class.getName());

	/**
	 * Created when the class loads. The constructor is private, so getInstance returns this one
	 * instance.
	 */
	private static HotDeployer singelton = new HotDeployer();

	/**
	 * Notification types advertised by getNotificationInfo. Of these, this class itself sends only
	 * NOT_LOADING_FILE.
	 */
	public static final String NEW_FILE_FOUND = "NEW_FILE_FOUND";

	public static final String DEPLOY_FILE_MISSING = "DEPLOY_FILE_MISSING";

	public static final String NOT_LOADING_FILE = "NOT_LOADING";

	public static final String FILE_UPDATED = "FILE_UPDATED";

	public static final String UNDEPLOY_FILE = "UNDEPLOY_FILE";

	public static final String DEPLOY_FILE = "deploy.xml";

	/**
	 * Milliseconds between polling rounds.
	 */
	public static final int DEFAULT_SLEEP_TIME = 1000;

	private String directory;

	private int sleepTime;

	/**
	 * Entries are matched by file name, not by full path.
	 */
	private List<File> ignored;

	/**
	 * Modification time of each ignored file when it was ignored, keyed by file name.
	 */
	private Map<String, Long> timestamps;

	/**
	 * Volatile so that a flag cleared by stopDeployer on another thread is seen by the polling
	 * loop.
	 */
	private volatile boolean running;

	/**
	 * Set from outside through the NotificationSender annotation. addIgnore sends through it.
	 */
	@NotificationSender
	public NotificationProxy proxy;

	/**
	 * Sequence number for sent notifications, incremented after each send.
	 */
	private long seq = 0;

	private HotDeployer() {

		super("HotDeployer");
		// Re-read as a new File every round, so setDirectory takes effect on the next round.
		directory = Config.get(Config.DEFAULT_DEPLOY_FOLDER);
		sleepTime = DEFAULT_SLEEP_TIME;
		ignored = new ArrayList<File>();
		timestamps = new HashMap<String, Long>();
		running = true;
	}

	/**
	 * Stops the hotdeployer.
	 */
	public synchronized void stopDeployer() {

		running = false;
	}

	@Override
	public void run() {
		try {
			sleep(1);
		} catch (InterruptedException e) {
		}
		ComponentManager cm = ComponentManager.getInstance();
		NamingService naming = NamingService.getInstance();
		// Reused across rounds and cleared after each hand-off to ComponentManager.
		List<File> deploy = new ArrayList<File>();
		List<File> redeploy = new ArrayList<File>();
		List<ServiceMetaInfo> stop = new ArrayList<ServiceMetaInfo>();

		while (running) {

			long start = System.currentTimeMillis();
			File dir = new File(directory);

			if (dir.isDirectory()) {
				for (File file : dir.listFiles()) {

					if (file.getName().toLowerCase().endsWith(".jar") && !isIgnored(file)) {
						long filesize = file.length();
						// Compares the length before and after a 10 ms pause and repeats until two
						// readings agree. A running flag cleared during the wait ends run
						// immediately.
						while (true) {
							// Wait for the filesize to stop changing meaning
							// the file is done copying.
							try {
								sleep(10);
							} catch (InterruptedException e) {
							}
							if (!running) {
								return;
							}
							long temp = file.length();
							if (filesize == temp) {

								// Check if this jar is already loaded.
								if (!naming.isFileLoaded(file)) {

									deploy.add(file);
								} else {

									if (naming.isNewer(file)) {

										redeploy.add(file);
									}
								}
								break;
							} else {

								filesize = temp;
							}
						}

					}
				}

				// Look for deleted files
				stop.clear();
				// A loaded file counts as deleted when no entry in the current listing is equal to
				// it by File.equals.
				for (File deployed : naming.getLoadedFiles()) {
					boolean found = false;
					for (File file : dir.listFiles()) {
						if (deployed.equals(file)) {
							found = true;
							break;
						}
					}
					if (!found) {
						stop.add(naming.getServiceByFile(deployed));
					}
				}

				// Stops run before redeploys, and redeploys before new deployments.
				if (!stop.isEmpty()) {
					cm.stop(stop);
				}

				boolean deployed = false;
				if (!redeploy.isEmpty()) {
					logger.info("Found updated file(s), starting redeployment.");
					cm.redeploy(redeploy);
					redeploy.clear();
					deployed = true;
				}
				if (!deploy.isEmpty()) {
					logger.info("Found new file(s), starting deployment.");
					cm.deploy(deploy);
					deploy.clear();
					deployed = true;
				}

				if (deployed) {
					// Seconds since the round began, including the size-stability waits.
					double used = (System.currentTimeMillis() - start) / 1000.0;
					logger.info("Deployment done in " + used + "s.\r\n");
				}
			} else {
				logger.severe(dir.getName() + " is not a directory, unable to load components.");
			}

			try {
				sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Prevents the given file from deployment.
	 */
	public void addIgnore(File file) {
		// The current modification time is recorded so isIgnored can notice when the file changes.
		ignored.add(file);
		timestamps.put(file.getName(), file.lastModified());
		proxy.send(new Notification(NOT_LOADING_FILE, getClass().getName(), seq++, file.getAbsolutePath()));
	}

	/**
	 * Removes a previously ignored file.
	 */
	public boolean removeIgnore(File file) {
		// Removes the first entry with the same name and its timestamp. Returns false if none
		// matches.
		for (File temp : ignored) {
			if (temp.getName().equals(file.getName())) {
				timestamps.remove(temp.getName());
				return ignored.remove(temp);
			}
		}
		return false;
	}

	/**
	 * Checks if the given file is in the ingore list.
	 */
	private boolean isIgnored(File file) {
		for (File temp : ignored) {
			if (temp.getName().equals(file.getName())) {
				long now = file.lastModified();
				long then = timestamps.get(temp.getName());
				// An unchanged modification time keeps the file ignored. A changed time drops it
				// from the list, and the method returns straight after the removal, so the loop
				// never continues over the modified list.
				if (now == then) {
					return true;
				}

				ignored.remove(temp);
				logger.info(file.getName() + " has been updated, loading.");
				return false;
			}
		}
		return false;
	}

	@Instrument
	@Description("The current directory being monitored for new components")
	public String getDirectory() {

		return directory;
	}

	@Instrument
	public void setDirectory(String directory) {

		this.directory = directory;
	}

	@Instrument
	@Description("How many mili seconds between each scan for new components")
	public int getSleepTime() {

		return sleepTime;
	}

	@Instrument
	public void setSleepTime(int sleepTime) {

		this.sleepTime = sleepTime;
	}

	public static HotDeployer getInstance() {

		return singelton;
	}

	@NotificationInfo
	public MBeanNotificationInfo[] getNotificationInfo() {

		// One descriptor per notification type constant.
		MBeanNotificationInfo[] not = new MBeanNotificationInfo[5];

		not[0] = new MBeanNotificationInfo(new String[] { NEW_FILE_FOUND }, Notification.class.getName(), "Emitted when a new file is found.");
		not[1] = new MBeanNotificationInfo(new String[] { DEPLOY_FILE_MISSING }, Notification.class.getName(), "Emitted when the deploy file is missing from the jar.");
		not[2] = new MBeanNotificationInfo(new String[] { NOT_LOADING_FILE }, Notification.class.getName(), "Emitted when a file is not being loaded.");
		not[3] = new MBeanNotificationInfo(new String[] { FILE_UPDATED }, Notification.class.getName(), "Emitted when a file has been updated.");
		not[4] = new MBeanNotificationInfo(new String[] { UNDEPLOY_FILE }, Notification.class.getName(), "Emitted when a is being undeployed.");

		return not;
	}
}
