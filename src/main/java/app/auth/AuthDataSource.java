/*
 * Sends every request through one HttpClient to the configured address plus a path, and passes
 * every response through send. Send parses a JSON object body and turns any status other than 200
 * into an IllegalStateException. Token calls post a form to /oauth/token and need no session. The
 * other reads go through get, which adds the session key as a Bearer header and fails before
 * sending when there is no key.
 */
package app.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.bson.Document;

import t3.auth.api.model.ConnectionRecord;
import t3.auth.api.model.GroupRecord;
import t3.auth.api.model.UserInfo;
import t3.auth.session.SessionManager;
import t3.common.auth.LoginRequest;
import t3.common.auth.oauth.OAuthToken;
import t3.utils.settings.AppSettings;

/**
 * Client of the Access Manager (AM), at the address of the setting am.url: signs in, refreshes
 * the token, and reads the user's info, groups and connection addresses with the session's key.
 * A refusal throws IllegalStateException with the AM's message.
 */
final class AuthDataSource {

    /**
     * Only the connect step is bounded here; each request also gets a 30-second timeout from
     * request().
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    OAuthToken login(LoginRequest request) {
        // The password's characters are copied into a String so they can be URL-encoded; encoding
        // keeps a value such as "a&b" (sent as "a%26b") from splitting the form.
        return token("grant_type=password&username=" + encode(request.username())
                + "&password=" + encode(new String(request.password().getChars())));
    }

    OAuthToken refresh(OAuthToken token) {
        // The new token is requested with the refresh token carried by the current one.
        return token("grant_type=refresh_token&refresh_token=" + encode(token.getRefreshToken()));
    }

    UserInfo fetchUserInfo() {
        Document info = get("/userinfo");
        // expires_at is read as any Number, so an int or a long in the JSON both work, and it is
        // taken as seconds since the epoch.
        return new UserInfo(info.getString("user_id"), info.getString("display_name"),
                Instant.ofEpochSecond(info.get("expires_at", Number.class).longValue()));
    }

    List<GroupRecord> loadGroupRecords() {
        // Each group's connections list becomes ConnectionRecords, and readOnly and autoConnect
        // count as false when the AM omits them.
        return get("/api/groups").getList("groups", Document.class).stream()
                .map(group -> new GroupRecord(group.getString("id"), group.getString("name"),
                        group.getList("connections", Document.class).stream()
                                .map(c -> new ConnectionRecord(c.getString("id"), c.getString("name"),
                                        c.getBoolean("readOnly", false), c.getBoolean("autoConnect", false)))
                                .toList()))
                .toList();
    }

    String getConnectionUri(String connId, String groupId) {
        // Both ids are joined into the path without encoding.
        return get("/api/groups/" + groupId + "/connections/" + connId + "/uri").getString("uri");
    }

    private OAuthToken token(String form) {
        Document token = send(request("/oauth/token")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
        // expires_in is likewise read as any Number and kept as a long.
        return new OAuthToken(token.getString("access_token"), token.getString("refresh_token"),
                token.get("expires_in", Number.class).longValue());
    }

    private Document get(String path) {
        String key = SessionManager.getInstance().getSessionKey();
        // The key is checked before any request is built, so a signed-out caller gets this message
        // and no HTTP traffic.
        if (key == null) {
            throw new IllegalStateException("Not signed in to the Access Manager.");
        }
        return send(request(path).header("Authorization", "Bearer " + key).GET());
    }

    private static HttpRequest.Builder request(String path) {
        // The setting's value and the path are joined as plain strings, so the setting should not
        // end with a slash.
        return HttpRequest.newBuilder(URI.create(AppSettings.getInstance().getAccessManagerUrl() + path))
                .timeout(Duration.ofSeconds(30));
    }

    private Document send(HttpRequest.Builder request) {
        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot reach the Access Manager: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the stack can still see the
            // interruption after it is turned into an exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling the Access Manager.", e);
        }
        // Any body that is not a JSON object, such as an empty body or an HTML error page, becomes
        // an empty Document, so the status check below still runs.
        Document body = response.body().startsWith("{") ? Document.parse(response.body()) : new Document();
        if (response.statusCode() != 200) {
            // The AM's error_description is preferred; for example, a 502 with an HTML body gives
            // "The Access Manager answered 502.".
            throw new IllegalStateException(body.get("error_description",
                    "The Access Manager answered " + response.statusCode() + "."));
        }
        return body;
    }

    private static String encode(String value) {
        // A null value is sent as an empty string rather than failing.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
