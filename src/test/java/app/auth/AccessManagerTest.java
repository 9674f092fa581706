package app.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.bson.Document;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.MainWindow;
import stubs.AccessManagerStandIn;
import stubs.MongoStandIn;
import t3.auth.session.TokenStorage;
import t3.common.auth.LoginRequest;
import t3.common.auth.oauth.OAuthToken;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;

class AccessManagerTest {

    /**
     * A static temporary home keeps the settings and stored tokens of every test away from the
     * user's own.
     */
    @TempDir
    static Path home;
    static MongoStandIn mongo;
    static AccessManagerStandIn accessManager;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoStandIn(0);
        accessManager = new AccessManagerStandIn(0, mongo.getUri(), Paths.get("stubs/access-manager.json"));
        // The home property is set before reload so the settings are read from the temporary
        // directory. The URIs are set after that.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, mongo.getUri());
        AppSettings.getInstance().setProperty(AppSettings.ACCESS_MANAGER_URL, accessManager.getUrl());
        // Without this flag the access manager features would stay off for the whole class.
        AppSettings.getInstance().setProperty("feature.access_manager", "true");
    }

    @AfterAll
    static void stop() {
        accessManager.stop();
        mongo.stop();
    }

    /**
     * The login future's get wraps a refusal in an ExecutionException, which the wrong-password
     * test unwraps through getCause.
     */
    private static OAuthToken login(String user, String password) throws Exception {
        return AccessManagerAuthService.getInstance()
                .loginAsync(new LoginRequest(user, new SecureString(password.toCharArray()))).get();
    }

    @Test
    void signInShowsTheSharedConnectionsInTheTreeAndLogOutRemovesThem() throws Exception {
        // A database with a collection has to exist so the shared connection shows "shop" beneath
        // it in the tree.
        try (MongoClient client = MongoClients.create(mongo.getUri())) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
        }
        MainWindow window = MainWindow.start();
        try {
            Tree tree = window.getTreeViewer().getTree();
            // Before sign-in the tree holds one top-level item, so the shared group appears at
            // index 1 after reload.
            assertEquals(1, tree.getItemCount());

            login("ada", "lovelace");
            // The tree does not show the new connections until the window is reloaded after login.
            window.reload();

            TreeItem group = tree.getItem(1);
            assertEquals("Analytics", group.getText());
            assertEquals(List.of("Reporting", "Staging"), List.of(group.getItems()).stream().map(TreeItem::getText).toList());
            assertEquals("shop", group.getItem(0).getItem(0).getText());
            assertEquals("Ada Lovelace", AccessManager.getInstance().getDisplayName());

            ConnectionGroup shared = AccessManager.getInstance().getCachedConnections().getGroups().get(0);
            Connection reporting = shared.getConnections().get(0);
            assertTrue(reporting.isReadOnly());
            assertFalse(shared.getConnections().get(1).isReadOnly());
            // Access is granted both for the group's root id and for each connection id inside it,
            // while an unknown random id is refused.
            assertTrue(AccessManager.getInstance().hasConnectionAccess(shared.getRoot().getId()));
            assertTrue(AccessManager.getInstance().hasConnectionAccess(reporting.getId()));
            assertFalse(AccessManager.getInstance().hasConnectionAccess(UUID.randomUUID()));

            AccessManager.getInstance().logOut();
            // Log-out updates the tree asynchronously, so the test polls for up to 15 seconds
            // rather than asserting at once.
            waitUntil(() -> tree.getItemCount() == 1, 15_000);
            assertFalse(AccessManager.getInstance().hasConnectionAccess(reporting.getId()));
            // Log-out also empties the token store and removes the shared connection from the
            // connection manager.
            assertTrue(TokenStorage.create().loadToken().isEmpty());
            assertNull(ConnectionManager.getInstance().getConnection(reporting.getId()));
        } finally {
            // The shell is disposed in finally so a failed assertion does not leave a window open
            // for later tests.
            MainWindow.getShell().dispose();
        }
    }

    @Test
    void wrongPasswordIsRefusedWithTheServicesMessage() {
        ExecutionException refused = assertThrows(ExecutionException.class, () -> login("ada", "wrong"));
        assertEquals("Wrong user name or password.", refused.getCause().getMessage());
        assertFalse(AccessManager.getInstance().isAuthenticated());
    }

    @Test
    void anExpiredTokenIsNotReloaded() {
        TokenStorage storage = TokenStorage.create();
        // A token that expired one second ago is stored but never loaded back, and one expiring in
        // 60 seconds is loaded. The final clear stops it leaking into other tests.
        storage.storeToken(token(Instant.now().minusSeconds(1)));
        assertTrue(storage.loadToken().isEmpty());
        assertFalse(AccessManager.getInstance().isActive());
        storage.storeToken(token(Instant.now().plusSeconds(60)));
        assertTrue(storage.loadToken().isPresent());
        storage.clear();
    }

    @Test
    void refreshIsDueFiveMinutesBeforeExpiry() {
        // JWT expiry is held in whole seconds, so truncating here lets the refresh time be
        // compared exactly.
        Instant expiry = Instant.now().plus(Duration.ofMinutes(10)).truncatedTo(ChronoUnit.SECONDS);
        TokenRefreshSchedule schedule = TokenRefreshSchedule.fromToken(token(expiry));
        assertEquals(expiry.minus(Duration.ofMinutes(5)), schedule.getRefreshTime());
        assertFalse(TokenRefreshSchedule.isDueForRefresh(schedule));
        // Expiry in 240 seconds falls inside the five-minute window, so the refresh is already
        // due. Expiry in ten minutes puts the refresh five minutes away, so it is not due yet.
        assertTrue(TokenRefreshSchedule.isDueForRefresh(TokenRefreshSchedule.fromToken(token(Instant.now().plusSeconds(240)))));
    }

    private static OAuthToken token(Instant expiry) {
        // Only the JWT's expiry varies between calls, so the different outcomes in these tests
        // come from that claim.
        return new OAuthToken(JWT.create().withSubject("u").withExpiresAt(expiry).sign(Algorithm.HMAC256("k")), null, 3600);
    }
}
