package argos.deploy;

import java.net.URL;
import java.util.List;

/**
 * This class is used internally to wrap a list of class loaders together. The
 * {@link #findClass(String) } method throws a class not found exception if
 * none of the loaders was able to find the class.
 */
public class ChainClassLoader extends ClassLoader {

	private List<OpenClassLoader> loaders;

	public ChainClassLoader(List<OpenClassLoader> loaders) {
		this.loaders = loaders;
	}

	/**
	 * Find a class in the chain of classloaders.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Loaders are tried in list order; the first that finds the class wins.
		for (OpenClassLoader l : loaders) {
			try {
				return l.findClass(name);
			} catch (ClassNotFoundException e) {
			}
		}

		// Reached when the list is empty or no loader found the class.
		throw new ClassNotFoundException(name);
	}

	/**
	 * @see java.lang.ClassLoader#findResource(java.lang.String)
	 */
	@Override
	protected URL findResource(String name) {
		URL url = null;
		for (OpenClassLoader l : loaders) {
			url = l.findResource(name);
			if (url != null)
				break;
		}
		// Returns null when no loader has the resource.
		return url;
	}

	/**
	 * @see java.lang.ClassLoader#getPackage(java.lang.String)
	 */
	@Override
	protected Package getPackage(String name) {
		Package pack = null;
		for (OpenClassLoader l : loaders) {
			pack = l.getPackage(name);
			if (pack != null)
				break;
		}
		return pack;
	}

	/**
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		// Parent delegation is bypassed: only the chained loaders are asked, each with its own
		// loadClass.
		for (OpenClassLoader l : loaders) {
			try {
				return l.loadClass(name, resolve);
			} catch (ClassNotFoundException e) {
			}
		}

		throw new ClassNotFoundException(name);

	}

	/**
	 * @see java.lang.ClassLoader#loadClass(java.lang.String)
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Always resolves the class, unlike the default loadClass(String), which passes false.
		return loadClass(name, true);
	}
}
