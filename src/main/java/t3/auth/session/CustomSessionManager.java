package t3.auth.session;

/**
 * A session opened with a key given to the program rather than by signing in; active while it is
 * switched on and has a key.
 */
public final class CustomSessionManager {

    private static final CustomSessionManager INSTANCE = new CustomSessionManager();

    private volatile boolean customSession;
    private volatile String sessionKey;

    public static CustomSessionManager getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return customSession && sessionKey != null && !sessionKey.isEmpty();
    }

    public void setCustomSession(boolean customSession) {
        this.customSession = customSession;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
