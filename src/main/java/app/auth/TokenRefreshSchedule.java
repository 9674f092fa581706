/*
 * Computes when an OAuth access token should be refreshed. fromToken reads the exp claim from the
 * access token. create places the refresh time five minutes (expiryMargin) before that expiry,
 * keeps the expiry also as a ZonedDateTime in the system default zone, and attaches the fixed
 * three-minute defaultRefreshWindow. isDueForRefresh compares the current clock with the refresh
 * time.
 */
package app.auth;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import t3.common.auth.oauth.OAuthToken;

public class TokenRefreshSchedule {
    public static final Duration expiryMargin = Duration.ofMinutes(5);
    public static final Duration defaultRefreshWindow = Duration.ofMinutes(3);

    private final Instant refreshTime;
    private final Instant expiresAt;
    private final ZonedDateTime expiresAtZoned;
    private final Duration refreshDuration;


    public TokenRefreshSchedule(Instant refreshTime, Instant expiresAt, Duration refreshDuration, ZonedDateTime expiresAtZoned) {
        this.refreshTime = refreshTime;
        this.expiresAt = expiresAt;
        this.refreshDuration = refreshDuration;
        this.expiresAtZoned = expiresAtZoned;
    }

    public Instant getRefreshTime() {
        return refreshTime;
    }

    public Duration getRefreshDuration() {
        return refreshDuration;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public ZonedDateTime getExpiresAtZoned() {
        return expiresAtZoned;
    }

    /**
     * For example, an expiry of 1,000,000 epoch seconds gives a refresh time of 999,700 epoch
     * seconds, 300 seconds earlier.
     */
    public static TokenRefreshSchedule create(Instant expiresAt, long expiresInSeconds) {
        Instant expiresAtUtc = expiresAt;                  // absolute instant
        Instant refreshAtUtc = expiresAtUtc.minus(expiryMargin); // margin before expiry
        ZonedDateTime expiresAtLocal = expiresAtUtc.atZone(ZoneId.systemDefault());
        return new TokenRefreshSchedule(refreshAtUtc, expiresAtUtc, defaultRefreshWindow, expiresAtLocal);
    }

    /**
     * Returns null when there is no token or no access token. An access token that is not a
     * decodable JWT makes the TokenClaims constructor throw.
     */
    @Nullable
    public static TokenRefreshSchedule fromToken(OAuthToken token) {
        if (token == null || token.getAccessToken() == null) {
            return null;
        }

        long expiresInSeconds = token.getExpiresIn();
        TokenClaims claims = new TokenClaims(token.getAccessToken());

        return create(claims.getExpiry(), expiresInSeconds);
    }

    /**
     * schedule must be non-null. The check is strictly after, so at exactly the refresh instant it
     * is still false.
     */
    public static boolean isDueForRefresh(TokenRefreshSchedule schedule) {
        return Instant.now().isAfter(schedule.getRefreshTime());
    }
}
