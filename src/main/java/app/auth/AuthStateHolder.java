/*
 * Holds the current AuthToken snapshot and replaces it whole on each change. Each setter copies
 * the three untouched fields from the current snapshot into a new AuthToken, so readers never see
 * a half-built object. synchronized makes each read-copy-replace atomic with respect to the other
 * methods. A sequence of setter calls, such as AuthSession's refresh, is not atomic as a group.
 */
package app.auth;

import java.time.Instant;

import t3.common.auth.oauth.OAuthToken;

public final class AuthStateHolder {

    /**
     * Starts as an all-null snapshot rather than null, so getState never returns null and callers
     * can read fields without a null check.
     */
    private AuthToken state = new AuthToken(null, null, null, null);


    public synchronized AuthToken getState() {
        return state;
    }

    public synchronized void setToken(OAuthToken token) {
        final String keepUserId = state.getUserId();
        final String keepDisplayName = state.getDisplayName();
        final Instant keepExpiry = state.getExpiresAt();
        this.state = new AuthToken(token, keepUserId, keepDisplayName, keepExpiry);
    }

    public synchronized void setDisplayName(String displayName) {
        final String keepUserId = state.getUserId();
        final OAuthToken keepToken = state.getToken();
        final Instant keepExpiry = state.getExpiresAt();
        this.state = new AuthToken(keepToken, keepUserId, displayName, keepExpiry);
    }

    public synchronized void setExpiry(Instant expiry) {
        final String keepUserId = state.getUserId();
        final OAuthToken keepToken = state.getToken();
        final String keepDisplayName = state.getDisplayName();
        this.state = new AuthToken(keepToken, keepUserId, keepDisplayName, expiry);
    }

    public synchronized void setUserId(String userId) {
        final OAuthToken keepToken = state.getToken();
        final String keepDisplayName = state.getDisplayName();
        final Instant keepExpiry = state.getExpiresAt();
        this.state = new AuthToken(keepToken, userId, keepDisplayName, keepExpiry);
    }

    /**
     * Replaces the snapshot with a fresh all-null one instead of returning null, keeping that
     * guarantee.
     */
    public synchronized void clear() {
        this.state = new AuthToken(null, null, null, null);
    }
}
