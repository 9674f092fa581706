package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * A connection's node in the connection tree, with its databases and their collections as they
 * were when it was last refreshed.
 */
public class ConnectionNode {

    /** A database under a connection node. */
    public record Database(ConnectionNode owner, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    /** A collection (or view) under a database node. */
    public record Collection(Database database, String name) {
        public ConnectionNode owner() {
            return database.owner();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Connection connection;
    private final TreeViewer viewer;
    private Map<Database, List<Collection>> databases = new LinkedHashMap<>();
    private String error;

    ConnectionNode(Connection connection, TreeViewer viewer) {
        this.connection = connection;
        this.viewer = viewer;
    }

    public Connection getConnection() {
        return connection;
    }

    public List<Database> getDatabases() {
        return new ArrayList<>(databases.keySet());
    }

    public List<Collection> getCollections(Database database) {
        return databases.getOrDefault(database, List.of());
    }

    /**
     * Reload the databases and collections from the server and show them.
     */
    public void refresh() {
        Map<Database, List<Collection>> loaded = new LinkedHashMap<>();
        try {
            for (String name : connection.getDatabases()) {
                Database database = new Database(this, name);
                List<Collection> collections = new ArrayList<>();
                for (String collection : connection.getCollectionNames(name)) {
                    collections.add(new Collection(database, collection));
                }
                loaded.put(database, collections);
            }
            error = null;
        } catch (RuntimeException e) {
            Logger.error(e, "cannot list the databases of {}", connection);
            error = e.getMessage();
        }
        databases = loaded;
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.refresh(this);
            viewer.setExpandedState(this, true);
        }
    }

    @Override
    public String toString() {
        return error == null ? connection.getDisplayName()
                : connection.getDisplayName() + " (" + error + ")";
    }
}
