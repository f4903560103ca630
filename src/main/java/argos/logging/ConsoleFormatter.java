package argos.logging;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Simply prints the log messages with timestamps on the form:
 * [HH:mm:ss] [class] Serverity: message<br/> <br/> If a log message contains
 * an exception, all stack elements are printed. If there is a cause of the
 * exception, its type and message are printed with its stack (recursively).
 */
public class ConsoleFormatter extends Formatter {
	/**
	 * SimpleDateFormat is not thread safe; one formatter shared by several handlers on different
	 * threads can mix up timestamps.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("[HH:mm:ss] ", Locale.getDefault());
	private FieldPosition pos = new FieldPosition(0);

	@Override
	public String format(final LogRecord record) {
		StringBuffer buffer = new StringBuffer();
		dateFormat.format(new Date(record.getMillis()), buffer, pos);
		buffer.append('[');
		String temp = record.getSourceClassName();
		// Keeps only the simple class name; a record with no source class name fails here.
		temp = temp.substring(temp.lastIndexOf('.') + 1);
		buffer.append(temp);
		buffer.append("] ");
		// Levels other than WARNING, SEVERE and INFO get no label.
		if (record.getLevel() == Level.WARNING) {
			buffer.append("Warning: ");
		} else if (record.getLevel() == Level.SEVERE) {
			buffer.append("Severe: ");
		} else if (record.getLevel() == Level.INFO) {
			buffer.append("Info: ");
		}

		// The message with its parameters filled in.
		buffer.append(formatMessage(record));
		buffer.append("\r\n");
		if (record.getThrown() != null) {
			printStackTrace(buffer, record.getThrown());
		}
		return buffer.toString();
	}

	private void printStackTrace(final StringBuffer sb, final Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			sb.append("\tat " + trace[i]);
			sb.append("\r\n");
		}

		final Throwable cause = t.getCause();
		// Each cause is printed with its full stack, recursively; a cause chain that loops back
		// never ends.
		if (cause != null) {
			sb.append("Caused by: ");
			sb.append(cause.getClass().getName());
			sb.append(": ");
			sb.append(cause.getMessage());
			sb.append("\r\n");
			printStackTrace(sb, cause);
		}
	}
}
