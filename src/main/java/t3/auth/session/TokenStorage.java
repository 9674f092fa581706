/*
 * Keeps the signed-in user's OAuth token between runs in a properties file named
 * session.properties in the settings folder. create makes a new instance on each call, so every
 * load reads the file again. storeToken writes access_token, refresh_token when there is one, and
 * expires_in. loadToken reads them back and drops an expired token, and clear deletes the file. A
 * failed read or write is logged and leads to an empty result or a skipped write, not an
 * exception.
 */
package t3.auth.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.common.auth.oauth.OAuthToken;
import t3.utils.settings.AppSettings;

/**
 * The signed-in user's token, kept between runs in {@code session.properties} of the settings
 * folder.
 */
public final class TokenStorage {

    private final Path file;

    private TokenStorage(Path file) {
        this.file = file;
    }

    public static TokenStorage create() {
        return new TokenStorage(AppSettings.getInstance().getFolder().resolve("session.properties"));
    }

    /** The stored token while it is valid; empty when there is none or it has expired. */
    public Optional<OAuthToken> loadToken() {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            Logger.error(e, "cannot read {}", file);
            return Optional.empty();
        }
        // A missing expires_in reads as 0. That does not matter to loading, because isExpired goes
        // by the JWT's own exp claim, not by the stored lifetime.
        OAuthToken token = new OAuthToken(properties.getProperty("access_token"),
                properties.getProperty("refresh_token"),
                Long.parseLong(properties.getProperty("expires_in", "0")));
        return token.isExpired() ? Optional.empty() : Optional.of(token);
    }

    public void storeToken(OAuthToken token) {
        Properties properties = new Properties();
        properties.setProperty("access_token", token.getAccessToken());
        // Properties refuses null values with an exception, so a token without a refresh token is
        // stored without that key and loads back with a null refresh token.
        if (token.getRefreshToken() != null) {
            properties.setProperty("refresh_token", token.getRefreshToken());
        }
        properties.setProperty("expires_in", Long.toString(token.getExpiresIn()));
        try {
            // Creates the settings folder on the first write, so a new install can store a token.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            Logger.error(e, "cannot write {}", file);
        }
    }

    public void clear() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            Logger.error(e, "cannot delete {}", file);
        }
    }
}
