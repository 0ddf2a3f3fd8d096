/*
 * Opens a named classpath resource as a stream, resolved relative to this class.
 */
import java.io.InputStream;

public class SourceFileReader {
    public InputStream getResourceAsStream(String resourceName) {
        // Returns null when no resource matches the name.
        return getClass().getResourceAsStream(resourceName);
    }
}
