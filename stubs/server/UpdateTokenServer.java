/*
 * Stand-in for the app's API server, which can't be reached from here: a small working replacement
 * of its one endpoint that the app calls, POST /app/update-token/, on the JDK's HTTP server. It
 * records each user's device token and the Authorization header it came with, and answers
 * {"status": 1}, or {"status": 0} when user_id or device_android is missing.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UpdateTokenServer {

    /** Device token of each user id. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** Authorization header of each user id's last update. */
    public final Map<String, String> authorizations = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on loopback at the given port, 0 for any free one. */
    public UpdateTokenServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/update-token/", exchange -> {
            int status = 0;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String userId = body.optString("user_id", null);
                String deviceToken = body.optString("device_android", null);
                if ("POST".equals(exchange.getRequestMethod()) && userId != null && deviceToken != null) {
                    deviceTokens.put(userId, deviceToken);
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    if (authorization != null) authorizations.put(userId, authorization);
                    status = 1;
                }
            } catch (Exception e) {
                // A body that is not JSON is answered with status 0.
            }
            byte[] answer = ("{\"status\": " + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address the app's MyApp.api_url should hold to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
