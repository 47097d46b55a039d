/*
 * The closed capabilities and the received log live only in this process's memory, so a new start
 * answers 202 again for a capability that an earlier run had already closed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the app's servers, https://origin.example and https://updates.example, which can't
 * be reached here. It listens on this machine's port 443 with the self-signed certificate that the
 * build makes (system property standin.keystore); stubs/hosts points both names here.
 * - POST /api/notifications/ongoing/host-close and /api/notifications/android/task-close take
 *   {schemaVersion: 2, documentId, capability}: 202 the first time a capability is closed, 410
 *   after; 400 for any other body; 503 while the server is set unavailable.
 * - GET /app/App-(versionName).apk serves that file from the given folder, with its length; 404
 *   when it is missing.
 */
public final class OriginServer {
    private static final String UUID =
        "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
    private final HttpsServer server;
    private final Path updates;
    private final Set<String> closed = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private volatile boolean available = true;

    private OriginServer(Path updates) throws Exception {
        this.updates = updates;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/notifications/ongoing/host-close", this::close);
        server.createContext("/api/notifications/android/task-close", this::close);
        server.createContext("/app/", this::download);
    }

    public static OriginServer start(Path updates) throws Exception {
        OriginServer origin = new OriginServer(updates);
        origin.server.start();
        return origin;
    }

    public void stop() {
        server.stop(0);
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Each close request's "path capability", in the order received.
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void close(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        synchronized (this) {
            JSONObject value = null;
            try {
                value = new JSONObject(body);
            } catch (Exception ignored) {
            }
            if (!available) {
                status = 503;
            } else if (!"POST".equals(exchange.getRequestMethod()) || value == null
                    || value.length() != 3 || !Integer.valueOf(2).equals(value.opt("schemaVersion"))
                    || !value.optString("documentId").matches(UUID)
                    || !value.optString("capability").matches("[A-Za-z0-9_-]{43}")) {
                status = 400;
            } else {
                received.add(exchange.getRequestURI().getPath() + " " + value.optString("capability"));
                status = closed.add(value.optString("capability")) ? 202 : 410;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/".length());
        Path file = updates.resolve(name);
        if (!"GET".equals(exchange.getRequestMethod())
                || !name.matches("App-[0-9]+(\\.[0-9]+){1,3}\\.apk") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file, output);
        }
    }
}
