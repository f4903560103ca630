package argos.deploy;

/**
 * Managed bean interface for argos.deploy.JarClassloader.
 */
public interface JarClassloaderMBean {
    /**
     * Loads the class with the specified binary name.
     *
     * @param className The binary name of the class.
     *
     * @return The resulting Class object.
     *
     * @throws ClassNotFoundException When the Class-object cannot
     * be found.
     */
    Class<?> loadClass( String className ) throws ClassNotFoundException;

}
