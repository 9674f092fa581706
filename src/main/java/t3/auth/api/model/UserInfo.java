package t3.auth.api.model;

import java.time.Instant;

/**
 * The Access Manager's answer about the signed-in user; expiry is the end of the session.
 */
public final class UserInfo {

    private final String userId;
    private final String displayName;
    private final Instant expiry;

    public UserInfo(String userId, String displayName, Instant expiry) {
        this.userId = userId;
        this.displayName = displayName;
        this.expiry = expiry;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Instant getExpiry() {
        return expiry;
    }
}
