import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/*
 * Formats each record on one line: time, level, message
 */
public class LogFormatter extends Formatter {

    /**
     * Argument 1, the millis, fills date, time and milliseconds: yyyy-MM-dd HH:mm:ss.SSS LEVEL
     * message.
     */
    static final String RECORD_FORMAT = "%1$tF %1$tT.%1$tL %2$s %3$s%n"; 

    @Override
    public String format(LogRecord record) {
        return String.format(RECORD_FORMAT, record.getMillis(), record.getLevel(), formatMessage(record)); 
    }
}
