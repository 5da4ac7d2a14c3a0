package com.wellato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud JavaScript-protection service that WebProtectionLauncher talks to, so the
 * launcher can be tried on this machine. It is not that service: it accepts one client id and
 * secret, keeps the uploaded archives in memory and protects nothing, so the protected file it
 * hands back is the archive as uploaded. It serves, under /services, what URLConstants builds, and
 * prints each request it takes.
 *
 * Start: java -jar stubs/target/protection-service.jar <port> <client id> <client secret>
 */
public class ProtectionService {

    private static final Pattern PROTECTION_PATH = Pattern.compile("/services/apaas/v1/protection/([^/]+)(/\\w+)?");

    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Protection> protections = new ConcurrentHashMap<>();

    private static class Protection {
        byte[] archive;
        String status = "uploaded";
        String protectionOutput = "";
    }

    public ProtectionService(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Serves on localhost at the given port; 0 takes a free one, which the returned server tells.
     */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/services/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.out.println("Usage: java -jar protection-service.jar <port> <client id> <client secret>");
            System.exit(-1);
        }
        HttpServer server = new ProtectionService(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Protection service stand-in at http://localhost:" + server.getAddress().getPort() + "/services");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path);

        if (path.equals("/services/oauth2/token") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                reply(exchange, 401, new JSONObject().put("error", "invalid_client"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // Tokens are kept until the process ends, so none stops working after the 3600 seconds
            // that expires_in gives.
            reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
            return;
        }
        if (path.equals("/services/apaas/v1/protection/application") && method.equals("POST")) {
            Protection protection = new Protection();
            protection.archive = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (protection.archive == null) {
                reply(exchange, 400, new JSONObject().put("error", "no file part"));
                return;
            }
            String id = UUID.randomUUID().toString();
            protections.put(id, protection);
            reply(exchange, 200, status(id, protection));
            return;
        }
        Matcher matcher = PROTECTION_PATH.matcher(path);
        Protection protection = matcher.matches() ? protections.get(matcher.group(1)) : null;
        if (protection == null) {
            reply(exchange, 404, new JSONObject().put("error", "not found"));
            return;
        }
        String id = matcher.group(1);
        String action = method + " " + (matcher.group(2) == null ? "" : matcher.group(2));
        switch (action) {
            case "GET /status":
                reply(exchange, 200, status(id, protection));
                break;
            case "PUT /start":
                Map<String, String> form = parseForm(body);
                String blueprint = form.getOrDefault("protection_blueprint", "");
                System.out.println("protection_blueprint: " + blueprint);
                try {
                    new JSONObject(blueprint);
                    protection.status = "complete";
                    protection.protectionOutput = "protected for " + form.get("target_platform");
                } catch (JSONException e) {
                    protection.status = "error";
                    protection.protectionOutput = "protection_blueprint is not JSON";
                }
                reply(exchange, 200, new JSONObject().put("id", id).put("status", "protecting"));
                break;
            case "GET /protectedfile":
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, protection.archive.length);
                exchange.getResponseBody().write(protection.archive);
                break;
            case "GET /protectionInformation":
                reply(exchange, 200, status(id, protection).put("protectionOutput", protection.protectionOutput));
                break;
            case "DELETE ":
                protections.remove(id);
                reply(exchange, 200, new JSONObject().put("id", id).put("status", "deleted"));
                break;
            default:
                reply(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private static JSONObject status(String id, Protection protection) {
        return new JSONObject().put("id", id).put("status", protection.status);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * The content of the multipart part named "file", or null if the body has none.
     */
    private static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the archive's bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
