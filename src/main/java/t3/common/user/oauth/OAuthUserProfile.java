package t3.common.user.oauth;

import t3.common.user.UserProfile;

/**
 * A user signed in through the Access Manager; subject is the user's id there.
 */
public record OAuthUserProfile(String email, String givenName, String familyName, String subject)
        implements UserProfile {
}
