package t3.auth.session;

import t3.common.auth.oauth.OAuthToken;

/**
 * The Access Manager session: valid while a signed-in token is stored. Its key, sent with each
 * call to the Access Manager, is the key set here, else the stored access token.
 */
public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private volatile String sessionKey;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getSessionKey() {
        return sessionKey != null ? sessionKey
                : TokenStorage.create().loadToken().map(OAuthToken::getAccessToken).orElse(null);
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public boolean isSessionValid() {
        return TokenStorage.create().loadToken().isPresent();
    }
}
