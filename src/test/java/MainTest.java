/*
 * Tests drive the program through its folders: a file is put in the source or processing folder,
 * and each test checks whether it ends up in the success or failure folder, reading the "logs"
 * file or the program's LOGGER for messages. The indexing tests start the HTTPS stub on a fresh
 * temporary data folder and then read back the JSON documents it stored. All tests share the
 * folders, the javax.net.ssl.trustStore property, the LOGGER and port 9200. Each test stops its
 * server in a finally block so the next test can bind the port. emptyFolders runs once before any
 * test, and each test uses its own file names, so the tests do not depend on their order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

class MainTest {

    /**
     * A relative path, so it is resolved against the working directory; the first test polls it
     * for the program's output.
     */
    static final Path LOGS = Path.of("logs");
    /**
     * The JSSE property naming the default trust store; setting or clearing it decides whether the
     * stub's self-signed certificate is accepted.
     */
    static final String TRUST_STORE = "javax.net.ssl.trustStore";

    // Two qualifying lines, then lines that readLogs skips: no &q=, no queryId, {!terms, %, undefined
    static final String[] REQUEST_LOG = {
        "2023-05-02 10:15:30.123 INFO  (qtp-1) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q=red+shoes&sort=price+asc&queryId=q1&searchType=keyword&userAgent=Mozilla&initialSearch=true&version=7&pageUri=/search&userSession=s1&appType=web&fq=%2B(brand:acme)&fq=%2B(color:red)&facet.field={!ex%3Dcollapse}brand&facet.field={!ex%3Dcollapse}size&rows=10} hits=42 status=0 QTime=5",
        "2023-05-02 10:16:00.456 INFO  (qtp-2) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q=blue+jeans&queryId=q2&initialSearch=false&version=9} hits=3 status=0 QTime=12",
        "2023-05-02 10:16:01.000 INFO  (qtp-3) o.a.s.c.S.Request [products] webapp=/solr path=/admin/ping params={queryId=q3} status=0 QTime=1",
        "2023-05-02 10:16:02.000 INFO  (qtp-4) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q=green} hits=1 status=0 QTime=1",
        "2023-05-02 10:16:03.000 INFO  (qtp-5) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q={!terms+f=id}1,2&queryId=q4} hits=2 status=0 QTime=1",
        "2023-05-02 10:16:04.000 INFO  (qtp-6) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q=caf%C3%A9&queryId=q5} hits=1 status=0 QTime=1",
        "2023-05-02 10:16:05.000 INFO  (qtp-7) o.a.s.c.S.Request [products] webapp=/solr path=/select params={wt=json&q=undefined&queryId=q6} hits=0 status=0 QTime=1",
    };

    /**
     * Fills the format's single placeholder with "", so a format such as "x/%s" gives the folder
     * "x/". The folder is created if it is missing and then returned.
     */
    static Path folder(String pathFormat) throws Exception {
        return Files.createDirectories(Path.of(String.format(pathFormat, "")));
    }

    /**
     * Polls up to 100 times with 100 ms between calls, so it waits about 10 s at most. The last
     * call is asserted, so a timeout fails the test instead of passing silently.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * Lines are joined with "\n" and no trailing newline. The name is returned so the result can
     * go straight to readFile.
     */
    static String gzip(String fileName, String... lines) throws Exception {
        Path file = folder(main.PROCESSING_FILE_PATH).resolve(fileName);
        // Closing the writer in try-with-resources finishes the gzip trailer; without it the file
        // would be truncated and unreadable.
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8)) {
            writer.write(String.join("\n", lines));
        }
        return fileName;
    }

    /**
     * The stub stores each document as <index>/<id>.json, so a query id such as "q1" maps to
     * log-2023/q1.json. The parser returns Object, hence the cast.
     */
    static JSONObject document(Path dataFolder, String id) throws Exception {
        return (JSONObject) main.parser.parse(Files.readString(dataFolder.resolve("log-2023/" + id + ".json")));
    }

    // Records each message; while its gate is closed, it holds the thread that logs
    static class Recorder extends Handler {
        /**
         * A copy-on-write list, because the program's thread adds messages while the test thread
         * reads them.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final CountDownLatch gate;

        /**
         * A count of 1 holds every publish until countDown is called; a count of 0 makes await
         * return at once.
         */
        Recorder(boolean gateClosed) {
            gate = new CountDownLatch(gateClosed ? 1 : 0);
        }

        @Override
        public void publish(LogRecord record) {
            messages.add(record.getMessage());
            try {
                // Blocks the logging thread, so the program cannot go on while the test drops more
                // files into the source folder.
                gate.await();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    }

    @BeforeAll
    static void emptyFolders() throws Exception {
        // Only the entries directly inside each folder are deleted; File.delete returns false on a
        // non-empty subfolder and does not throw.
        for (String pathFormat : List.of(main.SOURCE_FILE_PATH, main.PROCESSING_FILE_PATH, main.SUCCESS_FILE_PATH, main.FAILURE_FILE_PATH)) {
            try (Stream<Path> files = Files.list(folder(pathFormat))) {
                files.forEach(file -> file.toFile().delete());
            }
        }
        // Removed so that the first test finds only this run's initialization message.
        Files.deleteIfExists(LOGS);
    }

    @Test
    void startMovesFilesThatAreNotGzipFromSourceToFailureAlsoWhenTheyArriveTogether() throws Exception {
        // Runs main on a daemon thread so the JVM can exit when the tests end; the checked
        // exception is wrapped because a Runnable cannot throw it.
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

        // While the program is held logging about notes.txt, two more files arrive together
        Recorder recorder = new Recorder(true);
        main.LOGGER.addHandler(recorder);
        Files.move(Files.writeString(Path.of("notes.txt"), "not a log"), Path.of(main.SOURCE_FOLDER, "notes.txt"));
        // Waits until the program is held inside Recorder.publish while it handles notes.txt.
        waitFor(() -> !recorder.messages.isEmpty());
        for (String fileName : List.of("first.txt", "second.txt")) {
            Files.move(Files.writeString(Path.of(fileName), "not a log"), Path.of(main.SOURCE_FOLDER, fileName));
        }
        // Gives the program time to be notified of the two new files while it is still held.
        Thread.sleep(500);
        // The recorder is removed before the gate opens, so later records are not held by it.
        main.LOGGER.removeHandler(recorder);
        recorder.gate.countDown();

        // All three files must reach failure, which shows that files arriving while the program is
        // blocked are not lost.
        for (String fileName : List.of("notes.txt", "first.txt", "second.txt")) {
            waitFor(() -> Files.exists(folder(main.FAILURE_FILE_PATH).resolve(fileName)));
        }
        // Matches LogFormatter's output: for example 2023-05-02 10:15:30.123, then the level and
        // the message.
        assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING Unsupported \\.zip file: notes\\.txt")
                .matcher(Files.readString(LOGS)).find());
    }

    @Test
    void readFileIndexesEachQualifyingLineAndMovesTheFileToSuccess() throws Exception {
        // A new temporary folder makes the stub generate a new key and trust store there.
        Path dataFolder = Files.createTempDirectory("es-data");
        HttpsServer elasticsearch = ElasticsearchStub.start(dataFolder);
        System.setProperty(TRUST_STORE, dataFolder.resolve("elasticsearch.jks").toString());
        try {
            // The stub is stopped in finally so port 9200 is free for the next test even if
            // readFile throws.
            main.readFile(gzip("requests.gz", REQUEST_LOG));
        } finally {
            elasticsearch.stop(0);
        }

        assertTrue(Files.exists(folder(main.SUCCESS_FILE_PATH).resolve("requests.gz")));
        try (Stream<Path> documents = Files.list(dataFolder.resolve("log-2023"))) {
            // Only the first two lines of REQUEST_LOG qualify, so exactly two documents are
            // expected.
            assertEquals(2, documents.count());
        }
        JSONObject first = document(dataFolder, "q1");
        assertEquals("q1", first.get("query_id"));
        assertEquals("red shoes", first.get("query_string_text"));
        // The space between date and time becomes "T", and the milliseconds are kept.
        assertEquals("2023-05-02T10:15:30.123", first.get("query_timestamp"));
        // json-simple parses JSON integers as Long, so the expected values are 5L, 42L and 0L.
        assertEquals(5L, first.get("query_time"));
        assertEquals(42L, first.get("query_hits"));
        assertEquals(0L, first.get("query_status"));
        assertEquals(true, first.get("initial_query"));
        assertEquals("7", first.get("config_id"));
        // fq=%2B(brand:acme) decodes to +(brand:acme), which gives the field brand and the value
        // acme.
        assertEquals("acme", first.get("filter.brand"));
        assertEquals("red", first.get("filter.color"));
        assertEquals(List.of("brand", "color"), first.get("filters"));
        // The {!ex%3Dcollapse} prefix decodes to {!ex=collapse}; it is expected to be stripped,
        // leaving brand and size.
        assertEquals(List.of("brand", "size"), first.get("facets_field"));
        JSONObject second = document(dataFolder, "q2");
        assertEquals(false, second.get("initial_query"));
        assertEquals("9", second.get("config_id"));
        // The second line has no fq, so filters is an empty list rather than missing.
        assertEquals(List.of(), second.get("filters"));
    }

    @Test
    void readFileMovesTheFileToFailureWhenTheServerIsNotVerified() throws Exception {
        Path dataFolder = Files.createTempDirectory("es-data");
        HttpsServer elasticsearch = ElasticsearchStub.start(dataFolder);
        try {
            // With the property cleared, the JRE's default trust store is used, and it does not
            // hold the self-signed key.
            System.clearProperty(TRUST_STORE);
            main.readFile(gzip("untrusted.gz", REQUEST_LOG[0]));
        } finally {
            elasticsearch.stop(0);
        }
        Path otherHostData = Files.createTempDirectory("es-data");
        // This certificate is trusted but issued for other.example; the only difference from the
        // success case is the host name, and the test expects the indexing to fail.
        elasticsearch = ElasticsearchStub.start(otherHostData, "other.example");
        try {
            System.setProperty(TRUST_STORE, otherHostData.resolve("elasticsearch.jks").toString());
            main.readFile(gzip("other-host.gz", REQUEST_LOG[0]));
        } finally {
            elasticsearch.stop(0);
        }

        assertTrue(Files.exists(folder(main.FAILURE_FILE_PATH).resolve("untrusted.gz")));
        assertTrue(Files.exists(folder(main.FAILURE_FILE_PATH).resolve("other-host.gz")));
        // Neither server received a document, so neither index folder was created.
        assertTrue(Files.notExists(dataFolder.resolve("log-2023")) && Files.notExists(otherHostData.resolve("log-2023")));
    }

    @Test
    void readFileMovesAFileThatCantBeReadToFailure() throws Exception {
        // Text under a .gz name is not a gzip stream, so the file cannot be read.
        Files.writeString(folder(main.PROCESSING_FILE_PATH).resolve("broken.gz"), "not gzip");
        main.readFile("broken.gz");
        assertTrue(Files.exists(folder(main.FAILURE_FILE_PATH).resolve("broken.gz")));

        // A count that is not a number, a filter without a colon, a line too short for a timestamp
        List<String> malformedLines = List.of(REQUEST_LOG[0].replace("hits=42", "hits=many"),
                REQUEST_LOG[0].replace("(color:red)", "(color)"), "&q=red&queryId=q7");
        // Each line goes in its own file, so each failure is checked separately.
        for (int i = 0; i < malformedLines.size(); i++) {
            main.readFile(gzip("malformed" + i + ".gz", malformedLines.get(i)));
            assertTrue(Files.exists(folder(main.FAILURE_FILE_PATH).resolve("malformed" + i + ".gz")));
        }
    }

    @Test
    void readFileLogsAFailedConnectionAndMovesTheFileToFailure() throws Exception {
        // The gate is open, so the recorder only records and never blocks.
        Recorder recorder = new Recorder(false);
        main.LOGGER.addHandler(recorder);
        try {
            // No server is started in this test, and the earlier tests stop theirs, so the
            // connection is expected to fail.
            main.readFile(gzip("unindexed.gz", REQUEST_LOG[0]));
        } finally {
            main.LOGGER.removeHandler(recorder);
        }

        assertTrue(recorder.messages.stream().anyMatch(message -> message.startsWith("Failed ES connection")));
        assertTrue(Files.exists(folder(main.FAILURE_FILE_PATH).resolve("unindexed.gz")));
    }
}
