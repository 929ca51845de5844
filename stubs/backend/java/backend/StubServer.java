// Stand-in for the app's backend (not the real server): a small HTTP/HTTPS server on 127.0.0.1:80/443
// that answers the app's backend paths from the state kept in Api. The app's host names reach it
// through a hosts file (-Djdk.net.hosts.file=stubs/backend/hosts).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads the seed JSON once, builds an Api from it, and sends each request except image paths
 * through handle. handle parses the query and a form-encoded body into one map, where body values
 * replace query values of the same name. It then asks the Api for a content type and body while
 * holding the Api's monitor, so answer, lastOtp and any holder of answers() take turns. A null
 * answer becomes 404 and an exception becomes 500. The handler reads the static api field on each
 * request, so requests after reset see the fresh state. Paths under /images/ ending in .jpg or
 * .png skip the Api and get a generated PNG.
 */
public final class StubServer {

    private static volatile Api api;
    private static String seedText;

    private StubServer() {
    }

    /** Starts HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 once; later calls do nothing. */
    public static synchronized void ensureStarted() {
        if (api != null) {
            return;
        }
        try {
            String data = System.getProperty("stub.data", "stubs/backend/data.json");
            seedText = new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8);
            Api a = new Api(seedText);
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpHandler handler = exchange -> handle(api, exchange);

            String keystore = System.getProperty("stub.keystore", "target/stub/server.p12");
            char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            // "TLS", not "SunJSSE": under Robolectric Conscrypt is the first provider.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            http.createContext("/", handler);
            http.setExecutor(Executors.newFixedThreadPool(4, daemon("stub-http")));
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newFixedThreadPool(4, daemon("stub-https")));

            api = a;
            http.start();
            https.start();
            System.out.println("[stub] backend stand-in listening on 127.0.0.1:80 and :443, data " + data);
        } catch (Exception e) {
            throw new IllegalStateException("stub backend could not start: " + e, e);
        }
    }

    /** Starts the server if needed and puts its state back to the seed data (for tests that change it). */
    public static synchronized void reset() {
        ensureStarted();
        try {
            api = new Api(seedText);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** While a caller holds this lock, requests wait for their answers (so a reply can come late). */
    public static Object answers() {
        ensureStarted();
        return api;
    }

    /** The latest OTP sent to this mobile (null if none was sent). */
    public static String lastOtp(String mobile) {
        Api a = api;
        if (a == null) {
            return null;
        }
        synchronized (a) {
            return a.lastOtp(mobile);
        }
    }

    /** Standalone run: java -Djdk.net.hosts.file=stubs/backend/hosts ... backend.StubServer [data.json] */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("stub.data", args[0]);
        }
        ensureStarted();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static void handle(Api a, HttpExchange ex) throws IOException {
        int code = 200;
        String[] answer;
        String path = ex.getRequestURI().getRawPath();
        if (path.contains("/images/") && (path.endsWith(".jpg") || path.endsWith(".png"))) {
            System.out.println("[stub] GET " + ex.getRequestHeaders().getFirst("Host") + path + " (placeholder image)");
            send(ex, 200, "image/png", placeholder(path));
            return;
        }
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + path + " " + params);
            synchronized (a) {
                answer = a.answer(path, params);
            }
            if (answer == null) {
                code = 404;
                answer = new String[]{"text/plain", "Not found"};
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = new String[]{"text/plain", "Server error: " + e};
        }
        String shown = answer[1].replace("\n", " ");
        System.out.println("[stub]   -> " + code + " " + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
        send(ex, code, answer[0] + "; charset=utf-8", answer[1].getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    /**
     * The stand-in for an image: one solid block whose hue follows the path's place among the image
     * paths in the data, so images shown side by side differ.
     */
    private static byte[] placeholder(String path) throws IOException {
        Matcher named = Pattern.compile("/images/[^\"]+").matcher(seedText);
        int index = 0;
        while (named.find() && !named.group().equals(path)) {
            index++;
        }
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(index * 0.618f % 1, 0.6f, 0.85f));
        g.fillRect(0, 0, 240, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                into.put(decode(key), decode(value));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
