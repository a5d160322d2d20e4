/*
 * Stand-in for the app backend's update_token.php, which cannot be had here. It keeps the latest
 * push token of each user in memory and prints what it stores.
 *
 * Start: java stubs/TokenBackend.java [port]   (default 8090; listens on 127.0.0.1 only)
 * Then point the service at it: -Dsave_token_url=http://127.0.0.1:8090/update_token.php
 *
 * POST form fields: user_id, fcm_token, device_id, platform. 200 when stored; 400 when user_id or
 * fcm_token is missing; 405 for anything but POST.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenBackend {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update_token.php", TokenBackend::handle);
        server.start();
        System.out.println("token backend on http://127.0.0.1:" + port + "/update_token.php");
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, "{\"status\":false,\"message\":\"POST only\"}"); return; }
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("user_id", "").trim();
        String token = form.getOrDefault("fcm_token", "").trim();
        if (user.isEmpty() || token.isEmpty()) { answer(ex, 400, "{\"status\":false,\"message\":\"user_id and fcm_token are required\"}"); return; }
        String previous = TOKENS.put(user, token);
        System.out.println("stored token for user " + user + ": " + token + " (device " + form.getOrDefault("device_id", "")
                + ", platform " + form.getOrDefault("platform", "") + (token.equals(previous) ? ", unchanged)" : ")"));
        answer(ex, 200, "{\"status\":true,\"message\":\"token saved\"}");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
