/*
 * Builds jars for the tests in a new temp directory on each build call: the added sources are
 * compiled with the system Java compiler against the test classpath plus any added jars, and the
 * class files and the files added by path are written into the jar. Sources and files keep their
 * insertion order, and a file added by path replaces a compiled class with the same path.
 */
package argos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Builds a jar for the tests: Java sources compiled against the kernel's classes, other files
 * by name (deploy.xml at the root, jars under lib/, ...).
 */
public class ServiceJar {

	private final String name;
	/**
	 * Binary class name to source; build writes each one under src/ following its package.
	 */
	private final Map<String, String> sources = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final List<File> classpath = new ArrayList<>();

	public ServiceJar(String name) {
		this.name = name;
	}

	public ServiceJar deployXml(String xml) {
		return file("deploy.xml", xml.getBytes());
	}

	/** A class: its binary name and its source. */
	public ServiceJar source(String className, String source) {
		sources.put(className, source);
		return this;
	}

	public ServiceJar file(String path, byte[] content) {
		files.put(path, content);
		return this;
	}

	/** A jar under lib/, also on the compile classpath. */
	public ServiceJar lib(File jar) throws IOException {
		// Added to the compile classpath as well as copied into the jar, so the sources can use
		// its classes.
		classpath.add(jar);
		return file("lib/" + jar.getName(), Files.readAllBytes(jar.toPath()));
	}

	/** A jar to compile against, such as a service that this one depends on. */
	public ServiceJar against(File jar) {
		classpath.add(jar);
		return this;
	}

	public File build() throws IOException {
		File work = Files.createTempDirectory("servicejar").toFile();
		File classes = new File(work, "classes");
		classes.mkdir();
		Map<String, byte[]> entries = new LinkedHashMap<>();
		if (!sources.isEmpty()) {
			// The compiler writes class files under classes, keeping the package folders.
			List<String> args = new ArrayList<>(List.of("-d", classes.getPath(), "-cp", classpath()));
			for (Map.Entry<String, String> source : sources.entrySet()) {
				File file = new File(work, "src/" + source.getKey().replace('.', '/') + ".java");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), source.getValue().getBytes());
				args.add(file.getPath());
			}
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			// A nonzero result means a compile error, and the message names the jar being built.
			if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
				throw new IOException("Unable to compile the sources of " + name);
			}
			Files.walk(classes.toPath()).filter(Files::isRegularFile).forEach(path -> {
				try {
					entries.put(classes.toPath().relativize(path).toString().replace(File.separatorChar, '/'),
							Files.readAllBytes(path));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
		}
		// Added after the classes, so an entry with the same path replaces the compiled class.
		entries.putAll(files);
		File jar = new File(work, name + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			List<String> dirs = new ArrayList<>();
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				String path = entry.getKey();
				// Writes a directory entry for each parent folder before the file itself:
				// "a/b/C.class" first gets "a/" and then "a/b/". The condition i > 0 skips a
				// leading slash, and paths without a slash, such as deploy.xml, get none.
				for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
					String dir = path.substring(0, i + 1);
					// Entries in the same folder share a directory entry, and the dirs list keeps
					// it from being written twice.
					if (!dirs.contains(dir)) {
						dirs.add(dir);
						out.putNextEntry(new JarEntry(dir));
						out.closeEntry();
					}
				}
				out.putNextEntry(new JarEntry(path));
				out.write(entry.getValue());
				out.closeEntry();
			}
		}
		return jar;
	}

	private String classpath() {
		// Starts from the test JVM's own class path, so the sources compile against the kernel's
		// classes and annotations.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (File jar : classpath) {
			cp.append(File.pathSeparator).append(jar.getPath());
		}
		return cp.toString();
	}
}
