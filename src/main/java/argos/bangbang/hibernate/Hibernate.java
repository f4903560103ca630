package argos.bangbang.hibernate;

import argos.annotation.Component;
import argos.annotation.Description;
import argos.annotation.ServiceMeta;
import argos.metadata.ServiceMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.varia.NullAppender;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

@Description("Hibernate")
public class Hibernate {

	private static final Logger logger = Logger.getLogger(Hibernate.class.getName());
	/**
	 * Set by the constructor, so the static getSession works only after one instance has been
	 * built.
	 */
	private static Hibernate singelton;
	private static Map<ServiceMetaInfo, SessionFactory> sessions;

	// Componets to be loaded and injected
	@Component("!!Derby")
	public Derby derby;
	@ServiceMeta
	public ServiceMetaInfo meta;
	private String updatePolicy;

	/**
	 * The NullAppender stops log4j from warning that it has no appender, and it keeps Hibernate's
	 * log4j output silent.
	 */
	public Hibernate() {
		org.apache.log4j.Logger.getRootLogger().addAppender(new NullAppender());
		sessions = new HashMap<ServiceMetaInfo, SessionFactory>();
		singelton = this;
	}

	/**
	 * Create a session factory
	 * 
	 * @param meta
	 *            service whose database is used
	 */
	private void createSessionFactory(ServiceMetaInfo meta) {

		try {
			logger.info("createSessionFactory");
			if (!sessions.containsKey(meta)) {
				Configuration configuration = new Configuration();

				configuration.setProperty("hibernate.connection.driver_class", Derby.DRIVER);
				// One Derby database per service, named after the service, on the local network
				// server started by Derby. create=true makes the database on first connect.
				configuration.setProperty("hibernate.connection.url", "jdbc:derby://localhost:1527/" + meta.getName() + ";create=true");
				configuration.setProperty("hibernate.connection.username", derby.getUsername());
				configuration.setProperty("hibernate.connection.password", derby.getPassword());
				configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
				configuration.setProperty("hibernate.connection.pool_size", "3");
				// With the thread context, getCurrentSession is bound to the calling thread, and
				// getSession below always opens a new session.
				configuration.setProperty("hibernate.current_session_context_class", "thread");
				configuration.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.NoCacheProvider");
				configuration.setProperty("hibernate.show_sql", "false");
				configuration.setProperty("hibernate.hbm2ddl.auto", updatePolicy);

				/* Set the contextclassloader for this thread to the service classloader
				 */ 
				Thread.currentThread().setContextClassLoader(meta.getClassLoader());
				
				for (File file : getFiles(meta)) {
					configuration.addFile(file);
					logger.info("Added mapping " + file.getName());
				}

				// A factory is stored only if building succeeds. After a failure no entry is kept,
				// so the next getSession tries again.
				sessions.put(meta, configuration.buildSessionFactory());
			}
		} catch (MappingException ex) {
			logger.log(Level.SEVERE, "Hibernate mapping exception: " + ex.getMessage(), ex);
		} catch (HibernateException ex) {
			logger.log(Level.SEVERE, "Hibernate exception: " + ex.getMessage(), ex);
		}

	}

	/**
	 * Open a session from the factory of the given service. Synchronized, so that the factories
	 * are read and built one caller at a time.
	 * 
	 * @param meta
	 *            service whose database is used
	 * @return a new session
	 * @throws HibernateException
	 *             if the factory can not be built; the next call tries again
	 */
	public static synchronized Session getSession(ServiceMetaInfo meta) {

		// The factory is built lazily, the first time a service asks for a session.
		SessionFactory sessionFactory = sessions.get(meta);
		if (sessionFactory == null) {
			singelton.createSessionFactory(meta);
			sessionFactory = sessions.get(meta);
		}
		if (sessionFactory == null) {
			throw new HibernateException("Unable to build the session factory of service " + meta.getName());
		}

		return sessionFactory.openSession();
	}

	/**
	 * Extract the hbm mapping files from the service file
	 * 
	 * @param meta
	 *            service whose file is read
	 * @return the extracted mapping files
	 */
	private static List<File> getFiles(ServiceMetaInfo meta) {
		List<File> hbm = new ArrayList<File>();

		// get the zipped file list entry; the archive is closed on every way out
		try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(meta.getFile()))) {
			byte[] buffer = new byte[1024];
			String tempPath = new File("temp").getCanonicalPath() + File.separator;

			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				if (zipEntry.getName().endsWith(".hbm.xml")) {

					File hbmFile = new File("temp/" + zipEntry.getName());
					// The entry name comes from the archive, so a name like "../x.hbm.xml" would
					// resolve outside temp. The canonical prefix check skips such names.
					if (!hbmFile.getCanonicalPath().startsWith(tempPath)) {
						logger.warning("Skipped mapping outside temp folder: " + zipEntry.getName());
						continue;
					}
					// A stale copy from an earlier extraction is replaced by the current archive's
					// contents.
					if(hbmFile.exists()){
						hbmFile.delete();
					}
					// A mapping in a package folder needs that folder under temp.
					hbmFile.getParentFile().mkdirs();
					try (FileOutputStream fileOutputStream = new FileOutputStream(hbmFile)) {
						int n;
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// this loop copies exactly one file.
						while ((n = zipInputStream.read(buffer, 0, 1024)) > -1) {
							fileOutputStream.write(buffer, 0, n);
						}
					}

					hbm.add(hbmFile);
				}

			}
		} catch (UnknownHostException e) {
			logger.warning("UnknownHostException: Unable to use hibernate, inet connection missing?");
		} catch (Exception e) {
			// On any failure the mappings gathered so far are still returned, which can be an
			// empty list.
			logger.log(Level.SEVERE, "Unable to read service file.", e);
		}

		return hbm;
	}


	public String getUpdatePolicy() {
		return updatePolicy;
	}

	public void setUpdatePolicy(String updatePolicy) {
		this.updatePolicy = updatePolicy;
	}

}
