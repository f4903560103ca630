package argos.logging;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Human-readable output. One log message per line.
 */
public class FileFormatter extends Formatter {
	/**
	 * Timestamp format.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ", Locale.getDefault());

	/**
	 * Helper for the formatting method.
	 */
	private FieldPosition pos = new FieldPosition(0);

	/**
	 * Creates a line of text from a given log message. Some extra information
	 * is added to make the output easier to read. A thrown exception is added
	 * with its type, message and stack trace, followed by its causes.
	 */
	@Override
	public String format(final LogRecord record) {

		// The initial capacity is only a hint; the buffer grows as needed.
		StringBuffer buffer = new StringBuffer(20);
		dateFormat.format(new Date(record.getMillis()), buffer, pos);
		buffer.append(' ');
		if (record.getLevel() == Level.WARNING) {
			buffer.append("Warning: ");
		} else if (record.getLevel() == Level.SEVERE) {
			// SEVERE is written as "Error: ", unlike the console's "Severe: ".
			buffer.append("Error: ");
		} else if (record.getLevel() == Level.INFO) {
			buffer.append("Info: ");
		} else {
			// FINE, CONFIG and all other levels are labelled "Debug".
			buffer.append("Debug: ");
		}
		buffer.append(record.getSourceClassName());
		buffer.append('.');
		buffer.append(record.getSourceMethodName());
		buffer.append("() ");
		buffer.append(formatMessage(record));
		buffer.append("\r\n");

		final Throwable e = record.getThrown();
		if (e != null) {
			exception(e, buffer);
		}
		return buffer.toString();
	}

	private void exception(final Throwable e, final StringBuffer buffer) {
		buffer.append(e.getClass().getName());
		buffer.append(" Message: ");
		buffer.append(e.getMessage());
		buffer.append("\r\n");
		for (final StackTraceElement trace : e.getStackTrace()) {
			buffer.append('\t');
			buffer.append(trace.toString());
			buffer.append("\r\n");
		}

		final Throwable t = e.getCause();
		// Recurses down the cause chain; a cyclic chain never terminates.
		if (t != null) {
			buffer.append("\tCaused by:\r\n");
			exception(t, buffer);
		}
	}
}
