/*
 * Tests Util.extractFromJar on jars built with ServiceJar: copying one top-level folder out with
 * or without its prefix, and refusing entries whose path would leave the target folder.
 */
package argos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argos.ServiceJar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Extracting a service jar's folders, as deploying (lib/) and Jetty (web/, panels/) do.
 */
public class UtilTest {

	@Test
	public void extractsAFolderOfAJar() throws Exception {
		File jar = new ServiceJar("files").file("lib/a.jar", "a".getBytes()).file("web/sub/b.html", "b".getBytes())
				.file("other.txt", "c".getBytes()).file("website.txt", "d".getBytes()).build();
		File to = Files.createTempDirectory("extract").toFile();
		// With false the folder name is kept, so lib/a.jar lands at to/lib/a.jar; the returned
		// list holds the one extracted file.
		List<File> libs = Util.extractFromJar(jar, "lib", to.getPath(), false);
		assertEquals(1, libs.size());
		assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(to, "lib/a.jar").toPath()));
		// With true the web/ prefix is stripped, so web/sub/b.html lands at to/sub/b.html.
		// website.txt starts with the same letters but is outside the folder, and is skipped.
		Util.extractFromJar(jar, "web", to.getPath(), true);
		assertTrue(new File(to, "sub/b.html").isFile());
		assertFalse(new File(to, "other.txt").exists());
		assertFalse(new File(to, "website.txt").exists());
	}

	@Test
	public void staysInsideItsFolder() throws Exception {
		// The entry starts with lib/ but climbs two levels up; extraction must reject it with
		// IOException before writing outside the target folder.
		File jar = new ServiceJar("evil").file("lib/../../escaped.txt", "x".getBytes()).build();
		File to = new File(Files.createTempDirectory("extract").toFile(), "into");
		to.mkdir();
		try {
			Util.extractFromJar(jar, "lib", to.getPath(), false);
			fail();
		} catch (IOException e) {
			assertFalse(new File(to.getParentFile().getParentFile(), "escaped.txt").exists());
		}
	}
}
