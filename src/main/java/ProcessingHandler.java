import java.util.logging.Handler;
import java.util.logging.LogRecord;

/*
 * Writes each record it accepts to the standard output, formatted with LogFormatter
 */
public class ProcessingHandler extends Handler {

    public ProcessingHandler() {
        setFormatter(new LogFormatter()); 
    }

    @Override
    public void publish(LogRecord record) {
        // publish is called without checks; this applies the handler's own level and filter.
        if (isLoggable(record)) {
            System.out.print(getFormatter().format(record)); 
        }
    }

    @Override
    public void flush() {
        System.out.flush(); 
    }

    @Override
    public void close() {
        // Only flushes; System.out stays open.
        flush(); 
    }
}
