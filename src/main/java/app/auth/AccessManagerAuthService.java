package app.auth;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import t3.auth.session.TokenStorage;
import t3.common.auth.LoginRequest;
import t3.common.auth.oauth.OAuthToken;

/**
 * Signs in to the Access Manager. Once a minute it refreshes the token when
 * {@link TokenRefreshSchedule} says it is due.
 */
public final class AccessManagerAuthService implements AuthService {

    private static final AccessManagerAuthService INSTANCE = new AccessManagerAuthService();

    private final AuthDataSource dataSource = new AuthDataSource();

    private AccessManagerAuthService() {
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "TokenRefresh");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(this::refreshIfDue, 1, 1, TimeUnit.MINUTES);
    }

    public static AccessManagerAuthService getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with the token, after the shared connections are loaded again when the Access
     * Manager is active; a refusal completes exceptionally with the service's message.
     */
    @Override
    public CompletableFuture<OAuthToken> loginAsync(LoginRequest request) {
        return CompletableFuture.supplyAsync(() -> {
            OAuthToken token = dataSource.login(request);
            signIn(token);
            AccessManager accessManager = AccessManager.getInstance();
            if (accessManager.isActive()) {
                accessManager.reloadConnections();
            }
            return token;
        });
    }

    /** The token is stored first: the data source calls the Access Manager with the stored one. */
    private static void signIn(OAuthToken token) {
        TokenStorage.create().storeToken(token);
        AuthSession.getInstance().setAuthToken(token);
    }

    private void refreshIfDue() {
        try {
            OAuthToken token = AuthSession.getInstance().getAuthToken();
            TokenRefreshSchedule schedule = TokenRefreshSchedule.fromToken(token);
            if (schedule != null && TokenRefreshSchedule.isDueForRefresh(schedule)) {
                signIn(dataSource.refresh(token));
            }
        } catch (RuntimeException e) {
            Logger.error(e, "cannot refresh the sign-in token");
        }
    }

    @Override
    public void logUserOut() {
        AccessManager.getInstance().logOut();
    }

    @Override
    public boolean isLoggedIn() {
        return AuthSession.getInstance().isAuthenticated();
    }
}
