/*
 * A group's root Connection plus its member connections in insertion order. Identity is the root
 * alone: equals and hashCode delegate to the root, so two groups with the same root compare equal
 * whatever their members, and getId is the root's id. getConnections returns the live list, so
 * changes made through it alter the group and any cache holding it.
 */
package app.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import t3.utils.connman.Connection;

public class ConnectionGroup {
    private final Connection root;
    private final List<t3.utils.connman.Connection> connections = new ArrayList<>();

    public ConnectionGroup(Connection root) {
        this.root = root;
    }

    public void addConnection(Connection connection) {
        this.connections.add(connection);
    }

    public boolean containsConnection(Connection connection) {
        return connections.contains(connection);
    }

    public List<t3.utils.connman.Connection> getConnections() {
        return connections;
    }

    public UUID getId() {
        return root.getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConnectionGroup)) return false;
        ConnectionGroup other = (ConnectionGroup) obj;
        return root.equals(other.root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    public Connection getRoot() {
        return root;
    }
}
