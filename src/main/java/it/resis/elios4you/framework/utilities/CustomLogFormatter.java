/*
 * Formats each java.util.logging record as one line: a millisecond time stamp in the default time
 * zone, the level name and the message with its parameters filled in by formatMessage, then a
 * newline.
 */
package it.resis.elios4you.framework.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the disk log: time stamp, level and message
 */
public class CustomLogFormatter extends Formatter {
	
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	
	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(record.getMillis())));
		sb.append(' ');
		sb.append(record.getLevel().getName());
		sb.append(' ');
		sb.append(formatMessage(record));
		sb.append('\n');
		return sb.toString();
	}
}
