// Stand-in for the airport's servers (flights, weather and parking SOAP services, the eZ Publish
// content REST API with its OAuth token, the push backend and the image hosts): a small HTTPS
// server on 127.0.0.1:443 that answers every app host (mapped here by stubs/hosts) from the plain,
// editable files under the data directory (-Dstandin.data, default stubs/data), read at each call.
// Certificate: the keystore of -Dstandin.keystore (password "standin").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String PASSWORD = "standin";
    private static final Pattern NODE = Pattern.compile(".*/api/ezp/v1/content/node/(\\d+)/(list|tree)(/.*)?");
    private static final Pattern PUSH_API = Pattern.compile(".*/api/anca/v1/(.+)");
    private static final Pattern PUSH_REGISTER = Pattern.compile(".*/mobilePush/(register/.+)");
    private static final Pattern OAUTH_HEADER = Pattern.compile("OAuth\\s+([a-zA-Z0-9]+)");

    private static HttpsServer server;
    private static boolean verbose;

    /** Tokens handed out by the OAuth endpoint (kept over a stop and start); the content API takes only these. */
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Node variants chosen at run time (node id to variant), over ezp/variants.properties. */
    private static final Map<String, String> variants = new ConcurrentHashMap<String, String>();

    private static final PushBackend push = new PushBackend();

    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        System.out.println("standin: serving " + dataDir().toAbsolutePath() + " on https://127.0.0.1:" + port());
    }

    /**
     * Starts the server once per JVM; later calls (also from other class loaders) do nothing.
     */
    public static synchronized void start() {
        if (server != null || Boolean.getBoolean("standin.started")) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), port()), 50);
            } catch (BindException e) {
                // Another stand-in (run alone, or another JVM's) already answers; it must use the same certificate.
                System.err.println("standin: port " + port() + " in use, using the stand-in already running there");
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StandInServer::handle);
            s.start();
            server = s;
            System.setProperty("standin.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty("standin.started");
        }
    }

    /**
     * Serves node nid from ezp/&lt;nid&gt;-&lt;variant&gt;.json (null: back to the data's choice).
     */
    public static void setVariant(String nid, String variant) {
        if (variant == null) {
            variants.remove(nid);
        } else {
            variants.put(nid, variant);
        }
    }

    /**
     * What the push backend holds for a device token (as registered by mobilePush/register), or null.
     */
    public static String pushDevice(String token) {
        return push.device(token);
    }

    /**
     * The notification switch ("1" or "0") a device set with setStatusNotificationByType, or null.
     */
    public static String pushSwitch(String regId, String type) {
        return push.notifSwitch(regId, type);
    }

    static Path dataDir() {
        return Paths.get(System.getProperty("standin.data", "stubs/data"));
    }

    private static int port() {
        return Integer.getInteger("standin.port", 443);
    }

    // ------- ROUTING -------

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawPath = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Answer answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Matcher m;
            if (path.endsWith("/webservices/execute/NUSOAP/ancaflights") || path.endsWith("/webservices/execute/NUSOAP/flights")
                    || path.endsWith("/parkingservices.asmx")) {
                answer = "POST".equals(method) ? SoapServices.answer(body) : Answer.text(405, "POST only");
            } else if (path.endsWith("/app_rest/oauth_ssl")) {
                answer = oauth(method, new String(body, StandardCharsets.UTF_8));
            } else if ((m = NODE.matcher(path)).matches()) {
                answer = node(exchange, m.group(1));
            } else if ((m = PUSH_REGISTER.matcher(rawPath)).matches()) {
                answer = push.register(segments(m.group(1)));
            } else if ((m = PUSH_API.matcher(rawPath)).matches()) {
                answer = push.call(segments(m.group(1)));
            } else if ("GET".equals(method)) {
                answer = file(path);
            } else {
                answer = Answer.text(404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.text(500, "stand-in error: " + e);
        }
        if (verbose) {
            System.out.println("standin: " + method + " " + exchange.getRequestURI() + " -> " + answer.status);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        // No kept-alive connections, so that clients never reuse one across a stop and start
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** POST grant_type=client_credentials gives a new token. */
    private static Answer oauth(String method, String form) {
        if (!"POST".equals(method)) {
            return Answer.text(405, "POST only");
        }
        if (!form.trim().equals("grant_type=client_credentials")) {
            return Answer.json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) {
            token.append(String.format("%02x", b));
        }
        tokens.add(token.toString());
        return Answer.json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"OAuth\"}");
    }

    /** A content node: the token is required (header "Authorization: OAuth t" or query oauth_token=t). */
    private static Answer node(HttpExchange exchange, String nid) throws IOException {
        String token = null;
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = header == null ? null : OAUTH_HEADER.matcher(header.trim());
        if (m != null && m.matches()) {
            token = m.group(1);
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (token == null && query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("oauth_token=")) {
                    token = param.substring("oauth_token=".length());
                }
            }
        }
        if (token == null || !tokens.contains(token)) {
            return Answer.json(401, "{\"error\":\"invalid or missing OAuth token\"}");
        }
        Path ezp = dataDir().resolve("ezp");
        String variant = variants.get(nid);
        if (variant == null) {
            Properties chosen = new Properties();
            Path file = ezp.resolve("variants.properties");
            if (Files.exists(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    chosen.load(in);
                }
            }
            variant = chosen.getProperty(nid, "").trim();
        }
        Path file = ezp.resolve(variant.isEmpty() ? nid + ".json" : nid + "-" + variant + ".json");
        if (!Files.exists(file)) {
            return Answer.json(404, "{\"error\":\"no such node\"}");
        }
        return new Answer(200, "application/json; charset=utf-8", Files.readAllBytes(file));
    }

    /** Any other GET: the file www/&lt;path&gt;, whatever the host. */
    private static Answer file(String path) throws IOException {
        Path www = dataDir().resolve("www").normalize();
        Path file = www.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            return Answer.text(404, "not found");
        }
        String type = Files.probeContentType(file);
        return new Answer(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static String[] segments(String path) throws IOException {
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        }
        return parts;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Reader reader(String name) throws IOException {
        return new InputStreamReader(Files.newInputStream(dataDir().resolve(name)), StandardCharsets.UTF_8);
    }

    /** One HTTP answer. */
    static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(int status, String json) {
            return new Answer(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Answer xml(int status, String xml) {
            return new Answer(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }
}
