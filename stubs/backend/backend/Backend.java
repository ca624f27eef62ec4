// Stand-in for the ride-hailing backend (api., id. and privapi.ridehub.example), which can't be had
// here: the three endpoints the app calls, over TLS on 127.0.0.1:443, answered from the data files
// beside it. The JVM's jdk.net.hosts.file points those names here (see the README).
// Run on its own: java stubs/backend/backend/Backend.java <PKCS12 key store> [data folder]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter TTL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    /** Rider client settings: "bundle.platform.min_version" and "bundle.platform.upgrade_message". */
    public static final Properties settings = new Properties();
    /** User properties: "riderToken.property". */
    public static final Properties riders = new Properties();
    /** The push token recorded for each rider token. */
    public static final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(args[0], args.length > 1 ? args[1] : "stubs/backend");
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    public static synchronized void start(String keyStore, String dataFolder) throws Exception {
        if (server != null) {
            return;
        }
        load(settings, dataFolder + "/settings.properties");
        load(riders, dataFolder + "/riders.properties");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Backend::handle);
        server.start();
    }

    private static void load(Properties properties, String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String rider = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        System.out.println("[backend] " + exchange.getRequestMethod() + " " + host + path);
        int status = 404;
        Map<String, String> body = new LinkedHashMap<>();
        if (host.equals("api.ridehub.example") && path.equals("/info/rider_client_settings")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String key = query.get("bundle") + "." + query.get("platform") + ".";
            if (settings.containsKey(key + "min_version")) {
                status = 200;
                body.put("min_version", settings.getProperty(key + "min_version"));
                body.put("upgrade_message", settings.getProperty(key + "upgrade_message"));
            }
        } else if (host.equals("id.ridehub.example") && path.equals("/api/me/user-properties")) {
            body.putAll(riderProperties(rider));
            status = body.isEmpty() ? 401 : 200;
        } else if (host.equals("privapi.ridehub.example") && path.equals("/cabcom/device-token/update")
                && exchange.getRequestMethod().equals("POST")) {
            status = 401;
            if (!riderProperties(rider).isEmpty()) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = field(request, "token");
                if (token == null) {
                    status = 400;
                } else {
                    // The new push token replaces the rider's old one.
                    deviceTokens.put(rider, token);
                    status = 200;
                    body.put("token", token);
                    body.put("provider", "fcm");
                    body.put("app", "rider");
                    body.put("ttl", TTL.format(Instant.now().plus(7, ChronoUnit.DAYS)));
                }
            }
        }
        byte[] answer = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The user properties of the rider the token names; none for an unknown rider. */
    private static Map<String, String> riderProperties(String rider) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String name : riders.stringPropertyNames()) {
            if (name.startsWith(rider + ".")) {
                properties.put(name.substring(rider.length() + 1), riders.getProperty(name));
            }
        }
        return properties;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String json(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
