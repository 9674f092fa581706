package t3.common.auth.oauth;

import java.time.Instant;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

/**
 * The tokens a sign-in answers with: a JWT access token, the refresh token that gets the next
 * one, and the lifetime in seconds the server gave.
 */
public final class OAuthToken {

    private final String accessToken;
    private final String refreshToken;
    private final long expiresIn;

    public OAuthToken(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /** True from the access token's "exp" time on, and for a missing or unreadable token. */
    public boolean isExpired() {
        try {
            Instant exp = accessToken == null ? null : JWT.decode(accessToken).getExpiresAtAsInstant();
            return exp == null || !Instant.now().isBefore(exp);
        } catch (JWTDecodeException e) {
            return true;
        }
    }
}
