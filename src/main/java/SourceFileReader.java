import java.io.InputStream;

public class SourceFileReader {
    public InputStream getResourcePath(String resourceName) {
        return getClass().getResourceAsStream(resourceName);
    }
}
