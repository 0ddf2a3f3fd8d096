import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class main {
    static final int RETRY_TIME = 15000; 
    static final int MOVE_FILE_ATTEMPTS = 5; 
    static final String AUTH_CREDENTIALS = "elastic:PASSWORD_PLACEHOLDER"; 
    /**
     * Removes every "processing-program" from the working directory so the folders resolve beside
     * it, e.g. "/opt/processing-program" gives "/opt/" and SOURCE_FOLDER "/opt//source". The
     * argument is a regex.
     */
    static final String CURRENT_PATH = Paths.get("").toAbsolutePath().toString().replaceAll("processing-program", ""); 
    static final SourceFileReader FILE_READER = new SourceFileReader(); 
    static final JSONParser parser = new JSONParser(); 
    static final String ES_URL = "https://elasticsearch.example:9200/log-2023/_doc/%s"; 

    static final Logger LOGGER = Logger.getLogger(main.class.getName());

    static final String REQUEST_BODY_FORMAT_FILE = "request-body.json"; 
    static final String LOGGING_PROPERTIES_FILE = "logging.properties"; 
    static final String SOURCE_FOLDER = CURRENT_PATH + "/source"; 
    static final String SOURCE_FILE_PATH = CURRENT_PATH + "/source/%s"; 
    static final String SUCCESS_FILE_PATH = CURRENT_PATH + "/success/%s"; 
    static final String PROCESSING_FILE_PATH = CURRENT_PATH + "/processing/%s";
    static final String FAILURE_FILE_PATH = CURRENT_PATH + "/failure/%s"; 

    static final String LOGGER_INITIALIZED = "Logger Initialized"; 
    static final String FAILED_MOVE_FILE = "Failed to move the file: %s, from %s to %s, moving attempt: %s\tMESSAGE: %s"; 
    static final String FAILED_MOVE_FILE_TO_PROCESSING = "Failed to move the file:  %s"; 
    static final String FAILED_READ_FILE = "Failed to read the file: %s\tMESSAGE: %s"; 
    static final String FAILED_INDEX_LOG = "Failed to index log, id: %s\tERROR CODE: %s"; 
    static final String FAILED_ES_CONNECTION = "Failed ES connection\tMESSAGE: %s"; 
    static final String PROCESSING_COMPRESSED_FILE = "Processing zip file: %s"; 
    static final String PROCESSING_PROGRAM_INITIALIZED = "Processing program initialized"; 
    static final String FILE_PROCESSED_SUCCESSFULLY = "File processed successfully: %s"; 
    static final String UNSUPPORTED_ZIP_FILE = "Unsupported .zip file: %s"; 

    public static void main(String[] args) throws IOException, ParseException, InterruptedException {

        try {

            loggerSetup(); 
            LOGGER.log(Level.INFO, PROCESSING_PROGRAM_INITIALIZED); 

            // Only creation events are watched, so a file left in source after failed moves is
            // never picked up again.
            WatchService watchService = FileSystems.getDefault().newWatchService(); 
            Path directory = Path.of(SOURCE_FOLDER); 
            WatchKey watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

            String fileName = ""; 

            while (true) {

                // pollEvents returns at once, so this loop keeps polling without waiting.
                for (WatchEvent<?> event : watchKey.pollEvents()) {

                    boolean fileCreated = false; 
                    
                    WatchEvent<Path> pathEvent = (WatchEvent<Path>) event; 
                    fileName = pathEvent.context().toString(); 
                    WatchEvent.Kind<?> kind = event.kind(); 
 
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        fileCreated = true; 
                    }

                    if (fileCreated) {

                        // Claiming the file into processing first keeps the source folder to files
                        // not yet handled.
                        boolean fileMoved = moveFile(fileName, SOURCE_FILE_PATH, PROCESSING_FILE_PATH); 

                        if (fileMoved) {
                            readFile(fileName); 
                        } else {
                            LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE_TO_PROCESSING, fileName)); 
                        }
                    } 
                }
            }
        } catch (Exception e) {
            // Any exception that reaches here, including a ParseException from the request
            // template, ends the watch loop and the program.
            System.out.println(e.getMessage()); 
        }
    }

    /* @description -
     * This function is responsible for checking the file before reading, if it is a .gz file then it
     * is further passed on to read the logs else then it is moved to failure folder.
     * 
     * @param fileName - Receives the file name 
     * @return - returns nothing
     */
    public static void readFile(String fileName) throws InterruptedException, ParseException {
        
        // Any name containing ".gz" passes, e.g. "a.gz.txt"; GZIPInputStream then throws an
        // IOException and the file goes to failure.
        if (fileName.lastIndexOf(".gz") == -1) {
            LOGGER.log(Level.WARNING, String.format(UNSUPPORTED_ZIP_FILE, fileName)); 
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH); 
            return; 
        }
        
        LOGGER.log(Level.FINE, String.format(PROCESSING_COMPRESSED_FILE, fileName)); 

        try {

            InputStream fileStream = new FileInputStream(String.format(PROCESSING_FILE_PATH, fileName)); 
            InputStream gzipStream = new GZIPInputStream(fileStream); 
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader logs = new BufferedReader(new InputStreamReader(gzipStream)); 

            readLogs(logs); 

            // Closing the reader also closes the gzip and file streams it wraps; this only happens
            // when every line was indexed.
            logs.close(); 
            gzipStream.close(); 

            if (moveFile(fileName, PROCESSING_FILE_PATH, SUCCESS_FILE_PATH)) {
                LOGGER.log(Level.FINE, String.format(FILE_PROCESSED_SUCCESSFULLY, fileName));
            }
            
        } catch (IOException | RuntimeException exception) {
            // An IOException from indexLog lands here too, so one failed document sends the whole
            // file to failure while earlier lines stay indexed.
            LOGGER.log(Level.WARNING, String.format(FAILED_READ_FILE, fileName, exception.getMessage())); 
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH); 
        }
    }

    public static void readLogs(BufferedReader logs) throws IOException, ParseException {

        // Non-null start value so the first line is read inside the loop
        String log = ""; 

        while (log != null) {

            log = logs.readLine(); 
            // The template is parsed again for each line so the filter.* keys added with put never
            // carry over to the next log. It runs before the null check, so it is parsed once more
            // at end of stream.
            JSONObject requestJSONBody = (JSONObject) parser.parse(new InputStreamReader(FILE_READER.getResourceAsStream(REQUEST_BODY_FORMAT_FILE))); 

            if (log == null) break;  

            String[] query = log.split("&q="); 

            if (query.length < 2) continue;

            // Takes the text after "&q=" up to the next '&' and turns '+' into spaces, e.g.
            // "&q=red+shoes&rows=10" gives "red shoes".
            String queryStringText = query[1].split("&")[0].replaceAll("\\+", " "); 

            if (queryStringText.contains("{!terms") || 
                queryStringText.contains("%") || 
                queryStringText.contains("undefined") ||
                !log.contains("queryId")) {
                    continue;  
            }
            
            // Map.replace only sets keys the template already has, so every field written this way
            // must exist in request-body.json.
            requestJSONBody.replace("query_string_text", queryStringText); 

            // A line shorter than 23 characters throws StringIndexOutOfBoundsException, which
            // readFile catches by failing the file.
            String queryTimestamp = log.substring(0, 23).replace(" ", "T"); 
            requestJSONBody.replace("query_timestamp", queryTimestamp); 

            replaceField(requestJSONBody, "query_sort_parameter", "&sort=", "&", log); 
            replaceField(requestJSONBody, "query_id", "&queryId=", "&", log); 
            replaceField(requestJSONBody, "query_time", "QTime=", "&", log, 1); 
            replaceField(requestJSONBody, "query_hits", "hits=", " ", log, 1); 
            replaceField(requestJSONBody, "query_status", "status=", " ", log, 1); 
            replaceField(requestJSONBody, "query_type", "searchType=", "&", log); 
            replaceField(requestJSONBody, "user_agent", "&userAgent=", "&", log); 
            replaceField(requestJSONBody, "initial_query", "&initialSearch=", "&", log, 2); 
            // The splitter is a regex, so the value ends at the first '&' or '}'.
            replaceField(requestJSONBody, "config_id", "&version=", "&|}", log); 
            replaceField(requestJSONBody, "page_uri", "&pageUri=", "&", log);
            replaceField(requestJSONBody, "user_session_id", "&userSession=", "&", log); 
            replaceField(requestJSONBody, "app_type", "&appType=", "&", log); 

            // The parenthesis is escaped because split takes a regex.
            String[] tempFilters = log.split("&fq=%2B\\("); 
            ArrayList<Object> filterValues = new ArrayList<Object>(); 

            if (tempFilters.length > 1) {

                for (int i = 1; tempFilters.length > i; i++) {
                    String[] filterElements = tempFilters[i].split(":"); 
                    
                    // E.g. "&fq=%2B(brand:acme)" adds "filter.brand" = "acme". A filter without
                    // ':' throws ArrayIndexOutOfBoundsException and fails the file.
                    requestJSONBody.put("filter." + filterElements[0], filterElements[1].split("\\)")[0]); 
                    filterValues.add(filterElements[0]);
                }

                // Unlike the filter.* keys, the list is only stored if the template has "filters".
                requestJSONBody.replace("filters", filterValues); 
            }
            
            String[] tempFacetFields = log.split("facet.field=\\{!ex%3Dcollapse}"); 
            ArrayList<Object> facetFields = new ArrayList<Object>(); 

            if (tempFacetFields.length > 1) {

                for (int i = 1; tempFacetFields.length > i; i++) {
                    // E.g. "facet.field={!ex%3Dcollapse}color&rows=5" adds "color".
                    facetFields.add(tempFacetFields[i].split("&")[0]); 
                }

                requestJSONBody.replace("facets_field", facetFields); 
            }
        
            indexLog(requestJSONBody); 
        }   
    }

    /*@param jsonObject - *** JSONOBJECT *** the json body of the request
     * @param key - Property that is to be replaced
     * @param firstSplitter - Argument which is responsible for splitting the log to get request parameter value 
     * @param secondSplitter - Argument which is responsible to split the value of request parameter
     * @param log - The whole log
     */
    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter, String log) {
        
        // Only the text between the first and second match is used. A splitter at the very end of
        // the log gives one element, since split drops trailing empty strings, and the template
        // value stays.
        String[] field = log.split(firstSplitter); 

        if (field.length > 1) {
            jsonObject.replace(key, field[1].split(secondSplitter)[0]); 
        }
    }

    /*@param jsonObject - *** JSONOBJECT *** the json body of the request
     * @param key - Property that is to be replaced
     * @param firstSplitter - Argument which is responsible for splitting the log to get request parameter value 
     * @param secondSplitter - Argument which is responsible to split the value of request parameter
     * @param log - The whole log
     * @param toConvert - Conditions to convert the value of property to integer or boolean
     */
    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter, String log, int toConvert) {
        
        String[] field = log.split(firstSplitter); 

        if (field.length > 1) {
            // A non-numeric value throws NumberFormatException and fails the whole file. Any
            // toConvert other than 1 or 2 leaves the key unchanged.
            if (toConvert == 1) jsonObject.replace(key, Integer.parseInt(field[1].split(secondSplitter)[0])); 
            else if (toConvert == 2) jsonObject.replace(key, Boolean.parseBoolean(field[1].split(secondSplitter)[0]));
            
        }
    }

    /*@param log - The Log that is to be stored in elasticsearch 
     */
    public static void indexLog(JSONObject log) throws IOException {

        try {
                    
            // query_id is the document id, so a log with the same id replaces the earlier
            // document.
            URL url = new URL(String.format(ES_URL, log.get("query_id"))); 
                    
            //////////////// No trust managers given: the default trust store checks the certificate ////////////////
        
            SSLContext sc = SSLContext.getInstance("SSL"); 
            // Null managers mean the default key and trust managers. The socket factory set next
            // is JVM-wide and is rebuilt on every call.
            sc.init(null, null, new SecureRandom()); 
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory()); 

            String encodedAuth = Base64.getEncoder().encodeToString(AUTH_CREDENTIALS.getBytes(StandardCharsets.UTF_8)); 

            HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection(); 
            
            httpsCon.setDoOutput(true); 
            httpsCon.setRequestMethod("POST"); 
            httpsCon.setRequestProperty ("Content-Type", "application/json"); 
            httpsCon.setRequestProperty ("Authorization", "Basic " + encodedAuth); 
            httpsCon.setHostnameVerifier(getHostnameVerifier()); 

            OutputStreamWriter out = new OutputStreamWriter(httpsCon.getOutputStream()); 
            out.write(log.toJSONString()); 
            out.close(); 
 
            // getInputStream sends the request and throws an IOException for status 400 and above,
            // so the check below only sees other codes.
            httpsCon.getInputStream(); 
            
            if (httpsCon.getResponseCode() != HttpURLConnection.HTTP_CREATED && httpsCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.WARNING,  String.format(FAILED_INDEX_LOG, log.get("query_id"), httpsCon.getResponseCode())); 
            }

            // A 3 ms pause between documents.
            Thread.sleep(3);

        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, exception.getMessage())); 
            // The exception is wrapped as IOException so readFile's handler moves the file to
            // failure. InterruptedException from the sleep is wrapped the same way.
            throw new IOException(exception); 
        }   
    }

    /* @param fileName - file name 
     * @param source - source directory of the file
     * @param target - target directory of the file
     * @return - Returns false if unable to move the file within MOVE_FILE_ATTEMPTS attempts
     */
    public static boolean moveFile(String fileName, String source, String target) throws InterruptedException {

        int attempts = 0; 

        while (attempts < MOVE_FILE_ATTEMPTS) {

            ++attempts; 

            try {

                // REPLACE_EXISTING overwrites a same-named file already in the target folder.
                Files.move(Paths.get(String.format(source, fileName)), Paths.get(String.format(target, fileName)), StandardCopyOption.REPLACE_EXISTING); 
                return true;

            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE, fileName, source, target, attempts, exception.getMessage())); 
                // The pause also follows the last failed attempt, so a move that never succeeds
                // blocks for 5 × 15000 ms = 75 s.
                Thread.sleep(RETRY_TIME); 
            }
        }

        return false; 
    }

    /*
     * @exception IOException - Thrown if the logging configuration or the log file cannot be read
     * 
     */
    public static void loggerSetup() throws IOException { 

        // readConfiguration resets all loggers and handlers, so the handlers below must be added
        // after it.
        LogManager.getLogManager().readConfiguration(FILE_READER.getResourceAsStream(LOGGING_PROPERTIES_FILE)); 
        // FINE lets the FINE messages through this logger; each handler still filters by its own
        // level.
        LOGGER.setLevel(Level.FINE); 

        //######### Added console handler to display log on console #########
        LOGGER.addHandler(new ConsoleHandler()); 
        
        //######### Added custom handler #########
        //* For behaviour of the handler check the ProcessingHandler.java file 
        LOGGER.addHandler(new ProcessingHandler()); 

        //######### Added file handler to store logs in a file #########
        
        Handler fileHandler = new FileHandler("logs", true); 
        fileHandler.setFormatter(new LogFormatter()); 
        
        // The FileHandler pattern "logs" writes to that file in the working directory; true
        // appends across restarts.
        LOGGER.addHandler(fileHandler); 

        LOGGER.log(Level.INFO, LOGGER_INITIALIZED); 
    }

    /*
     * Returns the default HostnameVerifier, which verifies that the certificate is for the host
     */
    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
