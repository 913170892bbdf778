/*
 * Formats each record as a timestamp, a colon and the message, followed by the platform line
 * separator. The logger name, level and any thrown exception are not printed.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {

    private static final String lineSeparator =
            System.getProperty("line.separator");

    private DateFormat dateFormat = new SimpleDateFormat("y-M-d h:mm:ss");

    @Override
    public String format(LogRecord record) {
        String loggerName = record.getLoggerName();
        if (loggerName == null) {
        }
        String message = record.getMessage();
        // The raw message is used, so placeholders such as {0} are not filled from the record's
        // parameters.
        return dateFormat.format(new Date(record.getMillis())) + ": "
                + message + lineSeparator;
    }
}
