package argos.deploy;

import argos.metadata.ServiceMetaInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A classloader specialization for deploying components.
 */
public final class JarClassloader extends URLClassLoader implements JarClassloaderMBean {
	private static final Logger LOGGER = Logger.getLogger( JarClassloader.class.getName());
	public static final String DYNAMIC_PROXY       = "DynamicProxy.jar";
	public static final String DYNAMIC_PROXY_CLASS_NAME = "argos.proxy.DynamicProxy";
	private URLClassLoader componentClassLoader;

	/**
	 * Creates a new instance.
	 *
	 * @param files jars in the classloader.
	 */
	public JarClassloader( final URL[] files ) {
		this( files, ClassLoader.getSystemClassLoader());
	}

	/**
	 * Creates a new instance.
	 *
	 * @param files jars in the classloader.
	 * @param loader Parent classloader
	 */
	private JarClassloader( final URL[] files, ClassLoader loader ) {
		// Special handling for the dynamic proxy class - between componentClassLoader and system classloader
		super( new URL[0] );
		try {
			// The proxy jar is resolved against the working directory, so it is only found when
			// the process starts where DynamicProxy.jar lives.
			addURL( new URL( "file:" + new File( DYNAMIC_PROXY ).getAbsolutePath()));
		} catch( MalformedURLException e ) {
			LOGGER.log( Level.SEVERE, "Unable to load " + DYNAMIC_PROXY + " into classpath", e );
		}
		// Component jars get their own loader under the given parent; this loader's own URLs hold
		// only the proxy jar.
		componentClassLoader = new URLClassLoader( files, loader );
	}

	/**
	 * Returns a new instance of this class.
	 *
	 * @param service first url in the classloader is this component.
	 * @return a new instance of this class.
	 */
	public static JarClassloader getInstance( final ServiceMetaInfo service ) {
		return getInstance( service, null );
	}

	@Override
	public Class<?> findClass( final String className ) throws ClassNotFoundException {
		// Every name except the proxy class goes to the component loader, so the proxy class alone
		// comes from the proxy jar and the parent chain.
		if( !className.equals( DYNAMIC_PROXY_CLASS_NAME )) {
			return componentClassLoader.loadClass( className );
		}
		return super.findClass( className );
	}

	@Override
	public Class<?> loadClass( String className ) throws ClassNotFoundException {
		// Skips the usual parent-first delegation: a class present in both a component jar and the
		// parent is taken by the component loader's own rules.
		if( !className.equals( DYNAMIC_PROXY_CLASS_NAME )) {
			return componentClassLoader.loadClass( className );
		}
		return super.loadClass( className );
	}

	@Override
	public URL findResource( String name ) {
		// Compares a resource path against a dotted class name, so only a resource named exactly
		// that string reaches this loader's own URLs.
		if( !name.equals( DYNAMIC_PROXY_CLASS_NAME )) {
			return componentClassLoader.findResource( name );
		}
		return super.findResource( name );
	}

	@Override
	public URL getResource( String name ) {
		if( !name.equals( DYNAMIC_PROXY_CLASS_NAME )) {
			return componentClassLoader.getResource( name );
		}
		return super.getResource( name );
	}

	public static JarClassloader getInstance( final ServiceMetaInfo service, final ClassLoader classLoader ) {
		final List<File> files = new ArrayList<File>();
		// The component jar comes first, so its classes win over same-named classes in its
		// libraries.
		files.add( service.getTempFile());
		for( File newFile : service.getLibraries()) {
			files.add( newFile );
		}

		final URL[] urls = new URL[files.size()];
		for( int i = 0; i < files.size(); i++ ) {
			try {
				// On failure the slot stays null and the loader is still built with that null
				// entry.
				urls[i] = new URL( "file:" + files.get( i ).getAbsolutePath());
			} catch( MalformedURLException e ) {
				LOGGER.log( Level.SEVERE, "Unable to load jar into classpath: " + files.get( i ).getAbsolutePath(), e );
			}
		}
		// A null loader means the system classloader becomes the parent.
		if( classLoader == null ) {
			return new JarClassloader( urls );
		} else {
			return new JarClassloader( urls, classLoader );
		}
	}
}
