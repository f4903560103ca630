package argos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Utilities
 * 
 * 
 */
public class Util {
	public static final int BUFFER_SIZE = 10 * 1024;

	/**
	 * Extracts files from a JAR and copies them from one folder to another
	 * 
	 */
	public static List<File> extractFromJar(File jar, String fromFolder,
			String toFolder, boolean removeFirstDir) throws IOException {
		List<File> extracted = new ArrayList<File>();
		byte[] buf = new byte[BUFFER_SIZE];
		ZipEntry entry;

		// Canonical base so that entries using ".." or links can be checked against it before
		// anything is written.
		File baseDir = new File(toFolder + "/").getCanonicalFile();

		// The streams are closed on every way out, an error included.
		try (FileInputStream tempIn = new FileInputStream(jar);
				ZipInputStream stream = new ZipInputStream(tempIn)) {
			while ((entry = stream.getNextEntry()) != null) {
				if (entry.getName().startsWith(fromFolder + "/")) {
					String tempFileName = entry.getName();
					if (removeFirstDir) {
						// Keeps the leading slash, e.g. "conf/a/b.xml" becomes "/a/b.xml", joined as
						// toFolder + "//a/b.xml".
						tempFileName = tempFileName.substring(tempFileName
								.indexOf('/')); // Remove first dir
					}
					File file = new File(toFolder + "/" + tempFileName);
					// Each entry path is checked against the base directory before it is created or
					// written, so no entry can land outside toFolder.
					if (!isInside(baseDir, file)) {
						throw new IOException("Entry " + entry.getName()
								+ " is outside of " + toFolder);
					}
					if (entry.isDirectory()) {
						file.mkdir();
					} else {
						try (FileOutputStream out = new FileOutputStream(file, false)) {
							int n = 0;
							// Reads at most 1024 bytes per pass even though buf holds BUFFER_SIZE.
							while ((n = stream.read(buf, 0, 1024)) > -1) {
								out.write(buf, 0, n);
							}
						}
						// Only files are returned; created directories are not in the list.
						extracted.add(file);
					}
				}
			}
		}
		return extracted;
	}

	/**
	 * Tells whether a file lies within the given canonical base directory
	 * 
	 */
	private static boolean isInside(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getPath();
		String filePath = file.getCanonicalPath();
		// The base directory itself counts as inside.
		if (filePath.equals(basePath)) {
			return true;
		}
		// Appending the separator stops "/base2" from matching base "/base".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}

	/**
	 * Copies a file to another location
	 * 
	 */
	public static void copyFile(File inFile, File outFile) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		try (FileInputStream in = new FileInputStream(inFile);
				FileOutputStream out = new FileOutputStream(outFile)) {
			int n = 0;
			// Same 1024-byte chunks as extraction; outFile is overwritten.
			while ((n = in.read(buf, 0, 1024)) > -1) {
				out.write(buf, 0, n);
			}
		}
	}

	/**
	 * Deletes a file or a directory with its contents. CVS directories are not
	 * descended into, and .cvsignore files are kept
	 * 
	 */
	public static void cleanDir(File file) {
		// CVS directories are not searched, only deleted directly
		if (file.isDirectory() && !file.getName().equals("CVS")) {
			for (File f : file.listFiles()) {
				cleanDir(f);
			}
			delete(file);
		} else {
			delete(file);
		}
	}

	/**
	 * Tries to delete a file. If it can't be deleted right now, mark it to be
	 * deleted when the JVM exits
	 * 
	 */
	private static void delete(File file) {
		// .cvsignore files are always kept, so their parent directory cannot be deleted at once
		// either and falls back to deleteOnExit.
		if (!file.getName().equals(".cvsignore")) {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Adds a NotificationListener to an MBean on a remote JMX server. This
	 * will make up to ten attempts, waiting 5 seconds between them, to
	 * connect and add the NotificationListener.
	 * <p>
	 * The JMXConnector that is set up is <b>not closed</b> and its
	 * reference returned.
	 * 
	 */
	public static JMXConnector listenTo(String who, String url,
			NotificationListener me, Serializable handback)
			throws MalformedObjectNameException, MalformedURLException,
			InstanceNotFoundException, IOException {

		int rounds = 10;
		// Ten attempts with 5 s pauses, about 45 s of waiting before the last error is thrown.
		for (int i = 0; i < rounds; i++) {

			if (i > 0) {
				try {
					// If not the first round, wait 5 seconds
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// don't care
				}
			}

			JMXConnector connector = null;
			try {

				connector = JMXConnectorFactory
						.connect(new JMXServiceURL(url));
				MBeanServerConnection server = connector
						.getMBeanServerConnection();

				server.addNotificationListener(new ObjectName(who), // MBean
						me, // listener
						null, // filter
						handback); // handback
				return connector;

			} catch (InstanceNotFoundException | IOException e) {
				// Only the last failure is rethrown; earlier ones are dropped and retried. A
				// connector opened in a failed round is closed.
				if (connector != null) {
					connector.close();
				}
				if (i == rounds - 1) {
					throw e;
				}
			}
		}

		// Reached only if rounds is 0; with 10 rounds the last error is thrown instead.
		return null;
	}

	/**
	 * Removes a {@link javax.management.NotificationListener} from an MBean on
	 * a remote JMX server. In case of error, it retries up to ten times,
	 * waiting 5 seconds between attempts.
	 * 
	 */
	public static void unlistenTo(String who, String url,
			NotificationListener me) throws Exception,
			InstanceNotFoundException, IOException {

		int rounds = 10;
		for (int i = 0; i < rounds; i++) {

			if (i > 0) {
				try {
					// If not the first round, wait 5 seconds
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// don't care
				}
			}

			JMXConnector connector = null;
			try {
				// Each round opens a new connector, closed at the end of the round.
				connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
				MBeanServerConnection server = connector
						.getMBeanServerConnection();

				server.removeNotificationListener(new ObjectName(who), me);
				return;
			} catch (Exception e) {
				// Any exception, including a malformed name or URL, is retried until the tenth
				// round.
				if (i == rounds - 1) { // It finally failed
					throw e;
				}
			} finally {
				if (connector != null) {
					connector.close();
				}
			}
		}
	}
}
