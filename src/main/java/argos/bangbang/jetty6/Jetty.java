/*
 * Runs an embedded Jetty 6 web server inside the Argos service container and publishes web files
 * from services that depend on it. start builds the handler chain (a context collection holding a
 * root web app on the deploy folder, then a default handler) and launches the server on a separate
 * worker thread. The notification handler reacts to service start and stop events: on start it
 * extracts a dependent service's "web" and "panels" jar entries into a folder named after the
 * service and mounts web files at "/<name>"; on stop it removes that context and folder. start
 * must run before any notification, since it creates the shared fields.
 */
package argos.bangbang.jetty6;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.Init;
import argos.annotation.NotificationHandler;
import argos.annotation.RemoveInstrumentation;
import argos.annotation.ServiceClassLoader;
import argos.annotation.ServiceMeta;
import argos.annotation.Unload;
import argos.config.Config;
import argos.deploy.ComponentManager;
import argos.metadata.ServiceMetaInfo;
import argos.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.webapp.WebAppContext;

@Description("Adds web server and servlet/jsp support to Argos")
public class Jetty {

    private static final Logger logger = Logger.getLogger(Jetty.class.getName());
    private Server jettyServer;
    private int httpPort;
    /**
     * Folders that received extracted files, deleted again by unload or on the owning service's
     * stop event.
     */
    private List<File> currentDirs;
    /**
     * Shared by start, both addContext methods and the stop branch of handler, so contexts can be
     * added and removed while the server runs.
     */
    private ContextHandlerCollection col;
    /**
     * Lets the stop event find the context mounted for a service.
     */
    private Map<ServiceMetaInfo, ContextHandler> webapps;
    @ServiceClassLoader
    public ClassLoader loader;
    @ServiceMeta
    public ServiceMetaInfo meta;

    @Init
    @Impact(Impact.ACTION)
    @Description("Starts the jetty web server")
    public void start() throws Exception {
        currentDirs = new ArrayList<File>();
        webapps = new HashMap<ServiceMetaInfo, ContextHandler>();
        // The port is read only here, so setHttpPort takes effect only if called before start.
        jettyServer = new Server(httpPort);

        col = new ContextHandlerCollection();
        ContextHandler handler = new WebAppContext(Config.get(Config.DEFAULT_DEPLOY_FOLDER) + "/.", "/");
        handler.setClassLoader(loader);
        col.addHandler(handler);

        HandlerCollection collection = new HandlerCollection();
        collection.addHandler(col);
        // The default handler follows the collection, so it answers requests that no context
        // handled.
        collection.addHandler(new DefaultHandler());
        jettyServer.addHandler(collection);

        // start returns without waiting for the server; startup failures are only logged by the
        // worker.
        new JettyWorker().start();
    }

    @Unload
    @Impact(Impact.ACTION)
    @Description("Stops the jetty web server")
    public void unload() {
        if (jettyServer != null) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while shutting down jetty 6: " + e.getMessage(), e);
            }
        }
        for (File file : currentDirs) {
            // Contents are removed first because File.delete removes only empty directories.
            Util.cleanDir(file);
            file.delete();
            logger.info("Removed directory " + file.getAbsolutePath());
        }
    }

    @RemoveInstrumentation
    @NotificationHandler
    public void handler(Notification notification) {
        if (handle(notification)) {
            ServiceMetaInfo smi = (ServiceMetaInfo) notification.getUserData();
            // Services that do not declare a dependency on this one are ignored.
            if (smi.dependsOn(meta)) {
                String dir = Config.get(Config.DEFAULT_DEPLOY_FOLDER) + "/" + smi.getName();
                File file = new File(dir);
                // The folder is created for both event types; on start it is deleted again if
                // nothing was extracted.
                file.mkdir();
                if (notification.getType().equals(ComponentManager.SERVICE_STARTED)) {
                    try {
                        int count = 0;
                        // Example: 3 web files and 0 panels gives count 3, mounts a context and
                        // keeps the folder; 0 web files and 2 panels keeps the folder without a
                        // context; 0 of both deletes it.
                        count += Util.extractFromJar(smi.getFile(), "web", dir, true).size();
                        if (count > 0) {
                            logger.info("Web files exported to /" + smi.getName());
                            addContext(smi);
                        }
                        int panels = Util.extractFromJar(smi.getFile(), "panels", dir, false).size();
                        count += panels;
                        if (panels > 0) {
                            logger.info("Panel files exported to /" + smi.getName() + "/panels");
                        }
                        if (count == 0) {
                            file.delete();
                        } else {
                            currentDirs.add(file);
                        }

                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Unable to extract web files: " + e.getMessage(), e);
                    }
                } else if (notification.getType().equals(ComponentManager.SERVICE_STOPPED)) {
                    // The context is removed from the map and the collection before it is stopped,
                    // so the entries are gone even if stop() throws.
                    ContextHandler context = webapps.remove(smi);
                    if (context != null) {
                        col.removeHandler(context);
                        try {
                            context.stop();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Unable to stop web application for service: " + smi.getName(), e);
                        }
                    }
                    Util.cleanDir(new File(dir));
                    file.delete();
                    currentDirs.remove(file);
                    logger.info("Removed directory " + dir);
                }
            }
        }
    }

    private void addContext(ServiceMetaInfo smi) {
        // The context serves the service's extracted folder under its name and loads classes
        // through the service's own loader.
        ContextHandler handler = new WebAppContext(Config.get(Config.DEFAULT_DEPLOY_FOLDER) + "/" + smi.getName() + "/.", "/" + smi.getName());
        handler.setClassLoader(smi.getClassLoader());
        col.addHandler(handler);
        // Recorded either way, so SERVICE_STOPPED stops and removes it.
        webapps.put(smi, handler);
        try {
            // Only a context added while the collection is already running gets started here. One
            // added earlier starts along with the server.
            if (col.isStarted()) {
                handler.start();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to add web application for service: " + smi.getName(), e);
        }
    }

    @Description("Adds a new web context to the web server.")
    @Impact(Impact.ACTION)
    public void addContext(Context context) throws Exception {
        // Unlike the private overload this context is not recorded in webapps, so no stop event
        // removes it, and a start failure propagates to the caller.
        col.addHandler(context);
        if (col.isStarted()) {
            context.start();
        }
    }

    private boolean handle(Notification notification) {
        // Only start and stop events with a non-null message pass, and handler then treats their
        // user data as ServiceMetaInfo.
        return (notification.getType().equals(ComponentManager.SERVICE_STARTED) || notification.getType().equals(ComponentManager.SERVICE_STOPPED)) && notification.getMessage() != null;
    }

    public Server getJettyServer() {
        return jettyServer;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * join keeps this thread blocked for as long as the server runs; if start or join throws,
     * unload stops the server and removes the extracted folders.
     */
    class JettyWorker extends Thread {

        public JettyWorker() {
            super("JettyWorker");
        }

        @Override
        public void run() {
            try {
                jettyServer.start();
                jettyServer.join();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to start jetty 6: " + e.getMessage(), e);
                unload();
            }
        }
    }
}
