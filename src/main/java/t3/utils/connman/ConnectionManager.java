/*
 * Keeps one registry of connections for the whole program, keyed by each connection's id in a
 * concurrent map so several threads can look up, add and remove entries; removing an entry also
 * closes that connection's client.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's connections, by id.
 */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null id gives null here because ConcurrentHashMap.get throws on a null key.
     */
    public Connection getConnection(UUID id) {
        return id == null ? null : connections.get(id);
    }

    public List<Connection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    public void add(Connection connection) {
        connections.put(connection.getId(), connection);
    }

    public void remove(Connection connection) {
        connections.remove(connection.getId());
        connection.close();
    }
}
