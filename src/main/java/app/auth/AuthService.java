package app.auth;

import java.util.concurrent.CompletableFuture;

import t3.common.auth.LoginRequest;

/**
 * Defines the contract for managing user authentication.
 * <p>
 * This interface provides methods for asynchronous login, user logout,
 * and checking the user's login status.
 */
public interface AuthService {
    /**
     * Raw CompletableFuture: this interface does not fix the result type.
     */
    CompletableFuture loginAsync(LoginRequest request);
    void logUserOut();
    boolean isLoggedIn();
}
