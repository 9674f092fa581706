/*
 * Value object pairing the OAuth token with a user id, display name and expiry instant. Any of
 * them may be null, as in the empty snapshot AuthStateHolder starts with.
 */
package app.auth;

import java.time.Instant;

import t3.common.auth.oauth.OAuthToken;

/**
 * Immutable snapshot of authentication state.
 * Thread-safe via holder; no mutable state here.
 */
public final class AuthToken {

    private final OAuthToken token;
    private final String userId;
    private final String displayName;
    /**
     * Comes from the data source's user info and is separate from the OAuth token's own expiry
     * check.
     */
    private final Instant expiresAt;

    public AuthToken(OAuthToken token, String userId, String displayName, Instant expiresAt) {
        this.token = token;
        this.userId = userId;
        this.displayName = displayName;
        this.expiresAt = expiresAt;
    }

    public OAuthToken getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }
}
