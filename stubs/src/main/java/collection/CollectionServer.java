package collection;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the collection server, which can't be had: HTTPS on 127.0.0.1:443 for the three
 * paths the SDK posts to. Config answers come from the config folder: uploadconf.json (tid to push
 * config) and secret.json (the global config). Uploads that check out are kept in the data folder,
 * one file per record-id and fixed header. Its key is the keystore that the javax.net.ssl.trustStore
 * settings name, which the SDK's client trusts.
 */
public class CollectionServer {

    private final File configDir;
    private final File dataDir;
    private HttpsServer server;

    public CollectionServer(File configDir, File dataDir) {
        this.configDir = configDir;
        this.dataDir = dataDir;
    }

    /**
     * Arguments: the config folder and the data folder.
     */
    public static void main(String[] args) throws Exception {
        new CollectionServer(new File(args[0]), new File(args[1])).start();
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        // loads the TLS classes now, before a test host may change the security providers
        sslContext.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/logconf/v2/uploadconf", this::uploadConf);
        server.createContext("/logconf/v1/secret", exchange -> reply(exchange, readConfig("secret.json")));
        server.createContext("/athena/checkpoint/v1/upload", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers the entries whose tid starts with the request's sname.
     */
    private void uploadConf(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sname = JsonParser.parseString(body).getAsJsonObject().get("sname").getAsString();
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : readConfig("uploadconf.json").entrySet()) {
            if (entry.getKey().startsWith(sname)) {
                answer.add(entry.getKey(), entry.getValue());
            }
        }
        reply(exchange, answer);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Headers headers = exchange.getRequestHeaders();
        String recordId = headers.getFirst("record-id");
        String fixed = headers.getFirst("fixed");
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        JsonObject answer = new JsonObject();
        if (!md5(body).equals(headers.getFirst("md5"))) {
            answer.addProperty("msg", "md5 does not match the body");
        } else if (!String.valueOf(lines.length).equals(headers.getFirst("count"))) {
            answer.addProperty("msg", "count does not match the " + lines.length + " lines");
        } else {
            for (String line : lines) {
                if (!isJsonObject(line)) {
                    answer.addProperty("msg", "not a JSON line: " + line);
                }
            }
        }
        if (answer.has("msg")) {
            answer.addProperty("code", 1);
        } else {
            dataDir.mkdirs();
            try (Writer writer = new FileWriter(new File(dataDir, recordId + "-fixed" + fixed), true)) {
                for (String line : lines) {
                    writer.write(line + "\n");
                }
            }
            answer.addProperty("code", 0);
        }
        System.out.println("collection server: record-id " + recordId + ", fixed " + fixed + ", "
                + lines.length + " lines, answer " + answer + "\n" + String.join("\n", lines));
        reply(exchange, answer);
    }

    private static boolean isJsonObject(String line) {
        try {
            return JsonParser.parseString(line).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String md5(byte[] data) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private JsonObject readConfig(String name) throws IOException {
        File file = new File(configDir, name);
        return file.exists()
                ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
