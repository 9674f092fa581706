/*
 * Process-wide holder of the OAuth token and the user details tied to it. Construction loads any
 * persisted token from TokenStorage and, if one exists, installs it and fetches the user id,
 * display name and expiry from AuthDataSource. State lives in an AuthStateHolder as immutable
 * AuthToken snapshots, and each reader takes one snapshot and works only on it. Token-based
 * getters return null, empty strings or UserProfile.EMPTY unless the token is valid. getUserId,
 * getDisplayName and getTokenExpiry return the stored values without that check.
 */
package app.auth;

import java.time.Instant;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import t3.auth.api.model.UserInfo;
import t3.auth.session.TokenStorage;
import t3.common.auth.oauth.OAuthToken;
import t3.common.user.UserProfile;
import t3.common.user.oauth.OAuthUserProfileBuilder;

/**
 * Facade for authentication state + helpers.
 * Owns the rehydration logic that fills user id, display name and expiry from the auth data source.
 */
public class AuthSession {

    /**
     * Created eagerly, so the stored token is read the first time the class is used.
     */
    private static final AuthSession instance = new AuthSession();

    private final TokenStorage sessionStore;
    private final AuthStateHolder state = new AuthStateHolder();
    private final AuthDataSource tokenSource = new AuthDataSource();

    private AuthSession() {
        this.sessionStore = TokenStorage.create();

        // Restore persisted token if present
        loadStoredToken().ifPresent(token -> {
            setAuthToken(token);
            refreshStateFromSource();
        });
    }

    public static AuthSession getInstance() {
        return instance;
    }

    public OAuthToken getAuthToken() {
        AuthToken snap = state.getState();
        if (!isTokenValid(snap)) {
            return null;
        }
        return snap.getToken();
    }

    /**
     * The previous user fields stay in place beside the new token until refreshStateFromSource
     * replaces them; if that fetch fails, they remain.
     */
    public void setAuthToken(OAuthToken token) {
        state.setToken(token);
        refreshStateFromSource();
    }

    /**
     * Resets the in-memory snapshot to all nulls and also clears the persisted store, so the next
     * start restores nothing.
     */
    public void clearSession() {
        state.clear();
        sessionStore.clear();
    }

    /**
     * Only persists the current token to the session store, and only when it is valid; otherwise
     * it does nothing.
     */
    public void refreshToken() {
        AuthToken snap = state.getState();
        if (!isTokenValid(snap)) {
            return;
        }
        sessionStore.storeToken(snap.getToken());
    }

    /**
     * Decodes the access token's claims on every call. The subject is the user id from the data
     * source, not the token's sub claim.
     */
    public UserProfile getUserInfo() {
        AuthToken snap = state.getState();
        if (!isTokenValid(snap)) {
            return UserProfile.EMPTY;
        }

        TokenClaims claims = new TokenClaims(snap.getToken().getAccessToken());

        return new OAuthUserProfileBuilder()
                .withEmail(claims.getEmail())
                .withGivenName(claims.getGivenName())
                .withFamilyName(claims.getFamilyName())
                .withSubject(snap.getUserId())
                .build();
    }

    public String getEmail() {
        AuthToken snap = state.getState();
        if (!isTokenValid(snap)) {
            return "";
        }

        TokenClaims claims = new TokenClaims(snap.getToken().getAccessToken());
        return claims.getEmail();
    }

    /**
     * Given and family name are joined with one space.
     */
    public String getFullName() {
        AuthToken snap = state.getState();
        if (!isTokenValid(snap)) {
            return "";
        }

        TokenClaims claims = new TokenClaims(snap.getToken().getAccessToken());
        return claims.getGivenName() + " " + claims.getFamilyName();
    }

    public boolean isAuthenticated() {
        return getAuthToken() != null;
    }

    public String getUserId() {
        return state.getState().getUserId();
    }

    public String getDisplayName() {
        return state.getState().getDisplayName();
    }

    public Instant getTokenExpiry() {
        return state.getState().getExpiresAt();
    }

    /**
     * The snapshot is never null because AuthStateHolder always holds an AuthToken. Expiry is
     * judged by the OAuth token itself, not by the stored expiresAt.
     */
    private boolean isTokenValid(AuthToken snap) {
        OAuthToken token = snap.getToken();
        return token != null && !token.isExpired() && token.getAccessToken() != null;
    }

    private Optional<OAuthToken> loadStoredToken() {
        return sessionStore.loadToken();
    }

    /**
     * Fields are set one by one, so a failure partway leaves earlier fields updated. Any
     * exception, including one from a null user, is only logged.
     */
    private void refreshStateFromSource() {
        try {
            UserInfo user = tokenSource.fetchUserInfo();
            state.setDisplayName(user.getDisplayName());
            state.setUserId(user.getUserId());
            state.setExpiry(user.getExpiry());
        } catch (Exception exc) {
            Logger.error(exc);
        }
    }
}
