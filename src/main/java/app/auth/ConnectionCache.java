/*
 * Stores the last connection group list and whether one is set; loaded becomes true only when a
 * non-null list is stored.
 */
package app.auth;

public class ConnectionCache {

    private boolean loaded = false;
    private ConnectionGroupList connections;

    /**
     * Returns a fresh empty list when nothing is stored. Otherwise it copies the group list but
     * shares the groups inside it.
     */
    public ConnectionGroupList getConnectionsCopy() {
        return connections == null ? new ConnectionGroupList() : ConnectionGroupList.copyOf(connections);
    }

    public void setConnections(ConnectionGroupList connections) {
        this.connections = connections;
        this.loaded = (this.connections != null);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ConnectionGroupList getRawConnections() {
        return connections;
    }
}
