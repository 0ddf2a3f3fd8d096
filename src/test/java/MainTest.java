import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MainTest {

    static final Path LOGS = Path.of("logs");

    static Path folder(String pathFormat) throws Exception {
        return Files.createDirectories(Path.of(String.format(pathFormat, "")));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    void startMovesAFileThatIsNotGzipFromSourceToFailure() throws Exception {
        Files.deleteIfExists(LOGS);
        Path source = folder(main.SOURCE_FILE_PATH);
        folder(main.PROCESSING_FILE_PATH);
        folder(main.SUCCESS_FILE_PATH);
        Path failure = folder(main.FAILURE_FILE_PATH);
        Files.deleteIfExists(failure.resolve("notes.txt"));

        Thread program = new Thread(() -> {
            try {
                main.main(new String[0]);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        program.setDaemon(true);
        program.start();
        waitFor(() -> Files.exists(LOGS) && Files.readString(LOGS).contains(main.PROCESSING_PROGRAM_INITIALIZED));
        Thread.sleep(500); // the source folder is watched right after that message

        Files.move(Files.writeString(Path.of("notes.txt"), "not a log"), source.resolve("notes.txt"));

        waitFor(() -> Files.exists(failure.resolve("notes.txt")));
        assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING Unsupported \\.zip file: notes\\.txt")
                .matcher(Files.readString(LOGS)).find());
    }
}
