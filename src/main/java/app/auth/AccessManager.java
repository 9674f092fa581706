/*
 * Builds and caches the grouped list of connections available to the signed-in user, and passes
 * session queries through to the session singletons. reloadConnections asks AuthDataSource for
 * group records and turns each group into a read-only root Connection. It parses each member's URI
 * into a Connection, stamps it with the record's id, name and flags, and lets the SSL and SSH
 * settings managers overlay any stored overrides before the result goes into the ConnectionCache.
 * Readers get copies of the cached group list: getConnections loads on first use, while
 * getCachedConnections never loads. logOut clears the session at once and defers the app reset to
 * LayoutHelper.runLater.
 */
package app.auth;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.auth.api.model.ConnectionRecord;
import t3.auth.api.model.GroupRecord;
import t3.auth.session.CustomSessionManager;
import t3.auth.session.SessionManager;
import t3.common.auth.oauth.OAuthToken;
import t3.common.user.oauth.OAuthUserProfile;
import app.eldanex.gui.MainWindow;
import t3.eldanex.mongodb.app.MongoDataManager;
import t3.model.Entry;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionUriParser;
import t3.utils.swt.LayoutHelper;

public final class AccessManager {

    /**
     * Lazily created by getInstance and shared process-wide.
     */
    private static AccessManager instance;
    private final AuthDataSource dataSource;
    /**
     * Starts unloaded, so the first getConnections call triggers reloadConnections.
     */
    private final ConnectionCache cache =  new ConnectionCache();

    private AccessManager() {
        dataSource = new AuthDataSource();
    }

    /**
     * If the constructor throws, the error is logged and null is returned, and the next call tries
     * to create the instance again.
     */
    public static AccessManager getInstance() {
        if (instance == null) {
            try {
                instance = new AccessManager();
            } catch (Exception exc) {
                Logger.error("Failed to create Access Manager", exc);
            }
        }
        return instance;
    }

    /**
     * Rebuilds the whole group list from the data source and only swaps it into the cache at the
     * end. A connection whose URI fails to parse, whose id is not a UUID or whose name is null is
     * logged and skipped, while its group still appears.
     */
    public void reloadConnections() {

        List<GroupRecord> groupRecords = dataSource.loadGroupRecords();

        ConnectionGroupList connectionGroups = new ConnectionGroupList();

        for (GroupRecord group : groupRecords) {
            // Root entry for the group
            Connection rootConnection = createRootConnection(group.getName(), UUID.fromString(group.getId()));

            ConnectionGroup connectionGroup = new ConnectionGroup(rootConnection);
            connectionGroups.addGroup(connectionGroup);

            for (ConnectionRecord connection : group.getConnections()) {

                // The URI is looked up by both connection id and group id, and this call is
                // outside the try, so an exception here also aborts the reload.
                String uri = dataSource.getConnectionUri(connection.getId(), group.getId());

                try{
                    // Only the Connection half of the parsed pair is used; the second element is
                    // ignored.
                    Pair<Connection, ?> connectionData = ConnectionUriParser.parse(uri);

                    // The builder requires a non-null name and projectId, so a missing one throws
                    // NullPointerException, which the catch below logs.
                    ConnectionInfo connectionInfo = ConnectionInfo.builder()
                            .withName(connection.getName())
                            .withProjectId(group.getId())
                            .withReadOnly(connection.isReadOnly())
                            .withAutoConnect(connection.isAutoConnect())
                            .withId(connection.getId())
                            .build();

                    Connection configured = configureConnection(connectionData.getFirst(), connectionInfo);
                    connectionGroup.addConnection(configured);
                } catch(Exception e) {
                    Logger.error("Failed to parse connection URI for connection " + connection.getName(), e);
                }
            }

        }
        // Readers keep seeing the previous list until this single replacement, after every group
        // has been processed.
        cache.setConnections(connectionGroups);
    }

    /**
     * The returned list is a new list object, but the ConnectionGroup objects in it are the cached
     * ones.
     */
    public ConnectionGroupList getConnections() {
        if (!cache.isLoaded()) {
            reloadConnections();
        }
        return cache.getConnectionsCopy();
    }

    /**
     * Never triggers a load; it returns an empty list if nothing has been cached yet.
     */
    public ConnectionGroupList getCachedConnections() {
        return cache.getConnectionsCopy();
    }

    /**
     * Stores a copy of the list, so later addGroup calls on the caller's list do not reach the
     * cache. The groups themselves are shared, and connections must not be null because copyOf
     * reads its groups.
     */
    public void setConnections(ConnectionGroupList connections) {
        cache.setConnections(ConnectionGroupList.copyOf(connections));
    }

    /**
     * Root entries carry the group's id, which hasConnectionAccess matches as well as member ids.
     */
    private Connection createRootConnection(String name, UUID id) {
        Connection root = new Connection();
        root.setId(id);
        root.setName(name);
        root.setRoot(true);
        root.setReadOnly(true);
        return root;
    }

    /**
     * Overwrites the parsed connection's identity and flags with the record's values, setting
     * readOnly as both the current and the default value. The id is set first because both
     * settings managers look up overrides by connection id, and they run last so stored overrides
     * replace what the URI gave.
     */
    private Connection configureConnection(Connection connection, ConnectionInfo connectionInfo) {
        connection.setId(UUID.fromString(connectionInfo.getId()));
        connection.setName(connectionInfo.getName());
        connection.setRoot(false);
        connection.setProjectId(UUID.fromString(connectionInfo.getProjectId()));
        connection.setReadOnly(connectionInfo.isReadOnly());
        connection.setDefaultReadOnly(connectionInfo.isReadOnly());
        connection.setAutoConnect(connectionInfo.isAutoConnect());

        SslSettingsManager.INSTANCE.apply(connection);
        SshSettingsManager.INSTANCE.apply(connection);
        return connection;
    }

    /**
     * Requires the ACCESS_MANAGER feature flag plus either a valid session or an active custom
     * session, and is evaluated fresh on each call.
     */
    public boolean isActive() {
        boolean active = Feature.ACCESS_MANAGER.isEnabled()
            && (isSessionValid() || CustomSessionManager.getInstance().isActive());
        return active;
    }

    /**
     * Yields the group's root id first, then each member's id.
     */
    private static Stream<UUID> streamIds(ConnectionGroup connection) {
        return Stream.concat(Stream.of(connection.getRoot()), connection.getConnections().stream())
                .map(Entry::getId);
    }

    /**
     * Looks only at the cached list, so before any load every id gives false. Null ids and an
     * inactive manager also give false.
     */
    public boolean hasConnectionAccess(UUID connectionId) {
        if (connectionId == null || !isActive()) {
            return false;
        }

        return getCachedConnections().getGroups().stream()
                .flatMap(AccessManager::streamIds)
                .anyMatch(id -> Objects.equals(id, connectionId));
    }

    // Check if it's a custom session
    public boolean isCustomSession() {
        return isActive() && AuthSession.getInstance().getUserInfo() instanceof OAuthUserProfile;
    }

    // Method to update credentials
    public void setCredentials(boolean customSessionEnabled, String sessionKey) {
        // Update the session key in SessionManager
        SessionManager.getInstance().setSessionKey(sessionKey);

        // Update custom session settings
        CustomSessionManager.getInstance().setCustomSession(customSessionEnabled);
        // The same key goes to both managers; the boolean only changes the custom-session setting.
        CustomSessionManager.getInstance().setSessionKey(sessionKey);
    }

    public String getSessionKey() {
        return SessionManager.getInstance().getSessionKey();
    }

    public boolean isSessionValid() {
        return SessionManager.getInstance().isSessionValid();
    }

    public boolean isAuthenticated() {
        return AuthSession.getInstance().isAuthenticated();
    }

    /**
     * Null unless AuthSession holds a token that is present, unexpired and has an access token.
     */
    public OAuthToken getToken() {
        return AuthSession.getInstance().getAuthToken();
    }

    /**
     * Returns the stored value even after the token has expired, unlike getToken.
     */
    public String getUserId() {
        return AuthSession.getInstance().getUserId();
    }

    public String getDisplayName() {
        return AuthSession.getInstance().getDisplayName();
    }

    public Instant getTokenExpiry() {
        return AuthSession.getInstance().getTokenExpiry();
    }

    private UUID nameToUuid(String displayName) {
        return UUID.nameUUIDFromBytes(displayName.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * The in-memory and persisted token are cleared at once. The app reset, main window reload and
     * Mongo data clearing run later in the task given to runLater, and the reload is skipped when
     * no main window exists.
     */
    public void logOut() {
        AuthSession.getInstance().clearSession();

        LayoutHelper.runLater(() -> {
            AppInfo.reset();
            MainWindow mainWindow = MainWindow.getInstance();
            if (mainWindow != null) {
                mainWindow.reload();
            }
            MongoDataManager.clearData();
        });
    }
}
