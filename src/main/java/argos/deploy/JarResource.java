package argos.deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Contains the content of a jar file.
 */
public final class JarResource {
	private static final Logger LOGGER = Logger.getLogger( JarResource.class.getName());
	private List<String> content;
	private File         jarFile;

	/**
	 * creates the JarResource from the given File.
	 *
	 * @param jarFileName Name of the File to read the content from.
	 */
	public JarResource( final File jarFileName ) {
		jarFile = jarFileName;
		content = new ArrayList<String>();

		init();
	}

	/**
	 * Reloads the content of the jar from the file.
	 */
	public synchronized void reload() {
		// Synchronized, but getResource and hasFile are not, so a lookup during a reload may see a
		// partial list.
		content.clear();
		init();
	}

	/**
	 * Gets the byte[] representation of the requested resource.
	 *
	 * @param name Name of the resource to fetch within the jar.
	 * @return the resource if it could have been loaded, null otherwise.
	 */
	public byte[] getResource( final String name ) {
		// Only names seen when the entry list was last read are looked up; entries added to the
		// file later need reload() first.
		if( hasFile( name )) {
			byte[] data = null;
			ZipEntry e = null;
			FileInputStream f = null;
			ZipInputStream z = null;
			try {
				f = new FileInputStream( jarFile );
				z = new ZipInputStream( f );
				while(( e = z.getNextEntry()) != null ) {
					if( e.getName().equals( name )) {
						// Sizes above Integer.MAX_VALUE wrap when cast, usually to a negative
						// value, which then takes the read-to-end path.
						int size = (int)e.getSize();
						if( size < 0 ) {
							// Size unknown in the local header, read until the end of the entry
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							int n;
							while(( n = z.read( buf, 0, buf.length )) != -1 ) {
								out.write( buf, 0, n );
							}
							data = out.toByteArray();
							break;
						}
						data = new byte[size];
						int chunk = 0;
						int read = 0;
						// A read may return fewer bytes than asked, so it loops; on early end of
						// data the array keeps trailing zeros.
						while( size - read > 0 ) {
							chunk = z.read( data, read, size - read );
							if( chunk == -1 ) {
								break;
							}
							read += chunk;
						}
						break;
					}
				}
				z.close();
				f.close();
				return data;
			} catch( IOException e1 ) {
				LOGGER.log( Level.WARNING, "JarResource couldnt read file " + jarFile, e1 );
			}finally {
				if( z != null ) {
					try {
						z.close();
					} catch( IOException e1 ) {}
				}
				if( f != null ) {
					try {
						f.close();
					} catch( IOException e1 ) {}
				}
			}
		}
		// Reached when the name is not listed or reading failed.
		return null;
	}

	/**
	 * Reads the content of the jarfile into memory for quick access.
	 */
	private void init() {
		try {
			// On failure the list stays empty or partial, so hasFile answers false for the missing
			// entries.
			ZipFile zf = new ZipFile( jarFile );
			ZipEntry e = null;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while( entries.hasMoreElements()) {
				e = entries.nextElement();
				content.add( e.getName());
			}
			zf.close();
		} catch( IOException e ) {
			LOGGER.log( Level.WARNING, "JarResource couldnt read file " + jarFile, e );
		}

		// hasFile relies on binary search, so the list must stay sorted after every fill.
		Collections.sort( content );
	}

	/**
	 * Checks if the jar contains the requested resource.
	 *
	 * @param filename Name of the resource to check for.
	 *
	 * @return true if the jar contains the resource, false otherwise.
	 */
	public boolean hasFile( String filename ) {
		if( Collections.binarySearch( content, filename ) >= 0 ) {
			return true;
		}
		return false;
	}

	public File getFile() {
		return jarFile;
	}
}
