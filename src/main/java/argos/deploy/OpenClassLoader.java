package argos.deploy;

import java.net.URL;

/**
 * Wraps the class loader of a service so that {@link ChainClassLoader} can call its lookup
 * methods, which ClassLoader keeps protected.
 */
public class OpenClassLoader extends ClassLoader {

	private ClassLoader loader;

	public OpenClassLoader(ClassLoader loader) {
		super(loader);
		this.loader = loader;
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		// Delegates to the wrapped loader's own loadClass, so a lookup here follows that loader's
		// full delegation, not just its own jar.
		return loader.loadClass(name);
	}

	@Override
	public URL findResource(String name) {
		return loader.getResource(name);
	}

	@Override
	@SuppressWarnings("deprecation")
	public Package getPackage(String name) {
		// Overridden only to make this protected lookup public; the result is ClassLoader's own.
		return super.getPackage(name);
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}
}
