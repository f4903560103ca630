/*
 * Checks that Console.console turns what is written to it into JMX notifications, with a
 * DynamicProxy listener that collects each message into seen.
 */
package argos.logging;

import static org.junit.Assert.assertEquals;

import argos.proxy.DynamicProxy;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console: what is written to standard output is handed on as notifications.
 */
public class ConsoleTest {

	private static PrintStream out;
	private static final List<String> seen = new ArrayList<>();

	@BeforeClass
	public static void instrument() {
		// Standard output is saved before the proxy is built, so restore can put it back after the
		// class.
		out = System.out;
		new DynamicProxy("Console", Console.console, false).addNotificationListener(
				(NotificationListener) (Notification n, Object handback) -> seen.add((String) n.getMessage()), null, null);
	}

	@AfterClass
	public static void restore() {
		System.setOut(out);
	}

	@Test
	public void filtersAndSendsOnlyTheWrittenSlice() {
		seen.clear();
		byte[] buffer = "hello log4j:WARN".getBytes();
		// Only the first five bytes are written, so the log4j:WARN text in the rest of the buffer
		// must not reach the listener.
		Console.console.write(buffer, 0, 5);
		assertEquals(List.of("hello"), seen);
	}

	@Test
	public void printsNullAsNull() {
		seen.clear();
		Console.console.print((Object) null);
		Console.console.print((String) null);
		assertEquals(List.of("null", "null"), seen);
	}
}
