/*
 * Stand-in for Elasticsearch: a small HTTPS server that serves only what the processing program
 * calls, the indexing of one document, POST or PUT /<index>/_doc/<id>, with Basic auth.
 * Each document is stored as <data folder>/<index>/<id>.json. Its self-signed key is kept in
 * <data folder>/elasticsearch.jks, which the program uses as its trust store.
 *
 * Start from the project's root: java stubs/ElasticsearchStub.java [data folder]   (default es-data)
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ElasticsearchStub {

    static final String HOST = "127.0.0.1";
    static final int PORT = 9200;
    static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "es-data"));
        System.out.printf("Elasticsearch stand-in listening on https://%s:%s%n", HOST, PORT);
    }

    public static HttpsServer start(Path dataFolder) throws Exception {
        return start(dataFolder, "elasticsearch.example");
    }

    // hostName: the host that the certificate is for
    public static HttpsServer start(Path dataFolder, String hostName) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(dataFolder.resolve("elasticsearch.jks"), hostName)));
        server.createContext("/", exchange -> index(exchange, dataFolder));
        server.start();
        return server;
    }

    // Makes the key at the first start; JKS, so that the program reads the certificate without a password
    static SSLContext selfSignedContext(Path keyStoreFile, String hostName) throws Exception {
        String password = new String(KEY_PASSWORD);
        Files.createDirectories(keyStoreFile.getParent());
        int exitCode = Files.exists(keyStoreFile) ? 0 : new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "es", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName,
                "-storetype", "JKS", "-keystore", keyStoreFile.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        if (exitCode != 0) throw new IllegalStateException("keytool failed with exit code " + exitCode);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static void index(HttpExchange exchange, Path dataFolder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/"); // "", index, "_doc", id
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String body;

        if (!(method.equals("POST") || method.equals("PUT")) || parts.length != 4 || !parts[2].equals("_doc")) {
            status = 404;
            body = "{\"error\":\"not served by the stand-in\"}";
        } else if (authorization == null || !authorization.startsWith("Basic ")) {
            status = 401;
            body = "{\"error\":\"missing authentication credentials\"}";
        } else {
            Path document = dataFolder.resolve(parts[1]).resolve(parts[3] + ".json");
            boolean replaced = Files.exists(document);
            Files.createDirectories(document.getParent());
            // The request body is stored as is, without parsing; Elasticsearch rejects a body that
            // is not valid JSON with a 400 error.
            Files.write(document, exchange.getRequestBody().readAllBytes());
            status = replaced ? 200 : 201;
            // This reply carries only _index, _id and result, while Elasticsearch also returns
            // fields such as _version and _shards.
            body = String.format("{\"_index\":\"%s\",\"_id\":\"%s\",\"result\":\"%s\"}",
                    parts[1], parts[3], replaced ? "updated" : "created");
        }

        System.out.printf("%s %s %s%n", method, path, status);
        byte[] response = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
