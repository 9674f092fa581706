/*
 * Sends /oauth/token to the grant handling and every other path, after the bearer token is
 * verified, to the user-info and group resources; every answer is JSON, and a Refusal becomes an
 * OAuth-style error body. Tokens are signed with a key drawn anew at each start, and refresh
 * tokens are kept only in memory, so neither outlasts a restart.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Access Manager sign-in service: an HTTP server on 127.0.0.1 that reads its
 * users, groups and shared connections from a JSON file (stubs/access-manager.json), checks a
 * user name and password (OAuth password grant at /oauth/token, also refresh_token), issues
 * HMAC-signed JWTs (sub, jti, email, given_name, family_name, exp), and answers with a bearer
 * token /userinfo, /api/groups (the user's groups and their connections) and
 * /api/groups/{group}/connections/{connection}/uri (the MongoDB stand-in's address).
 * Run with [port (default 8090)] [MongoDB address] [data file].
 */
public final class AccessManagerStandIn {

    private static final long LIFETIME_SECONDS = 3600;

    private final HttpServer server;
    private final Document data;
    private final String mongoUri;
    private final Algorithm algorithm;
    private final Map<String, Document> refreshTokens = new ConcurrentHashMap<>();

    public AccessManagerStandIn(int port, String mongoUri, Path dataFile) throws IOException {
        this.data = Document.parse(Files.readString(dataFile));
        this.mongoUri = mongoUri;
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        this.algorithm = Algorithm.HMAC256(secret);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Document answer;
        int status = 200;
        try {
            // Any HTTP method is taken, and the body is parsed as a form whatever its
            // Content-Type, whereas an OAuth 2.0 token endpoint accepts only POST with
            // form-encoded parameters.
            if (path.equals("/oauth/token")) {
                answer = token(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                answer = api(user(exchange), exchange.getRequestURI().getPath().split("/"));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new Document("error", refusal.error).append("error_description", refusal.getMessage());
        }
        byte[] body = answer.toJson().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Document token(Map<String, String> form) {
        Document user;
        if ("password".equals(form.get("grant_type"))) {
            user = users().stream().filter(u -> u.getString("username").equals(form.get("username"))
                    && u.getString("password").equals(form.get("password"))).findFirst()
                    .orElseThrow(() -> new Refusal(400, "invalid_grant", "Wrong user name or password."));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (user == null) {
                throw new Refusal(400, "invalid_grant", "The refresh token is not valid.");
            }
        } else {
            throw new Refusal(400, "unsupported_grant_type", "Unknown grant type.");
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user);
        String accessToken = JWT.create().withSubject(user.getString("id"))
                .withJWTId(UUID.randomUUID().toString())
                .withClaim("email", user.getString("email"))
                .withClaim("given_name", user.getString("given_name"))
                .withClaim("family_name", user.getString("family_name"))
                .withExpiresAt(Instant.now().plusSeconds(LIFETIME_SECONDS))
                .sign(algorithm);
        return new Document("access_token", accessToken).append("token_type", "Bearer")
                .append("expires_in", LIFETIME_SECONDS).append("refresh_token", refreshToken);
    }

    /** The user of the request's bearer token, with the token's expiry under "exp". */
    private Document user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Only the exact prefix "Bearer " is stripped, while HTTP treats the authentication
            // scheme name as case-insensitive.
            DecodedJWT jwt = JWT.require(algorithm).build().verify(header == null ? "" : header.replaceFirst("^Bearer ", ""));
            Document user = users().stream().filter(u -> u.getString("id").equals(jwt.getSubject())).findFirst()
                    .orElseThrow(() -> new Refusal(401, "invalid_token", "Unknown user."));
            return new Document(user).append("exp", jwt.getExpiresAtAsInstant().getEpochSecond());
        } catch (JWTVerificationException e) {
            throw new Refusal(401, "invalid_token", e.getMessage());
        }
    }

    /** parts: "", "userinfo" or "", "api", "groups"[, group, "connections", connection, "uri"]. */
    private Document api(Document user, String[] parts) {
        if (parts.length == 2 && parts[1].equals("userinfo")) {
            return new Document("user_id", user.getString("id"))
                    .append("display_name", user.getString("given_name") + " " + user.getString("family_name"))
                    .append("expires_at", user.get("exp"));
        }
        List<Document> groups = data.getList("groups", Document.class).stream()
                .filter(g -> user.getList("groups", String.class).contains(g.getString("id"))).toList();
        if (parts.length == 3 && parts[2].equals("groups")) {
            return new Document("groups", groups);
        }
        if (parts.length == 7 && parts[2].equals("groups") && parts[6].equals("uri")) {
            boolean shared = groups.stream().filter(g -> g.getString("id").equals(parts[3]))
                    .flatMap(g -> g.getList("connections", Document.class).stream())
                    .anyMatch(c -> c.getString("id").equals(parts[5]));
            if (shared) {
                return new Document("uri", mongoUri);
            }
        }
        throw new Refusal(404, "not_found", "No such resource.");
    }

    private List<Document> users() {
        return data.getList("users", Document.class);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final String error;

        Refusal(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    public static void main(String[] args) throws IOException {
        AccessManagerStandIn standIn = new AccessManagerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "mongodb://127.0.0.1:27017",
                Paths.get(args.length > 2 ? args[2] : "stubs/access-manager.json"));
        System.out.println("Access Manager stand-in listening on " + standIn.getUrl());
    }
}
