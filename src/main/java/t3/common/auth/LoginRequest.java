package t3.common.auth;

import t3.utils.security.secret.SecureString;

/**
 * A user name and password to sign in with.
 */
public record LoginRequest(String username, SecureString password) {
}
