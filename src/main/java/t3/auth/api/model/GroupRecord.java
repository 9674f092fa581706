package t3.auth.api.model;

import java.util.List;

/**
 * A group (project) of connections that the Access Manager shares with the user; the id is a
 * UUID's text.
 */
public final class GroupRecord {

    private final String id;
    private final String name;
    private final List<ConnectionRecord> connections;

    public GroupRecord(String id, String name, List<ConnectionRecord> connections) {
        this.id = id;
        this.name = name;
        this.connections = connections;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ConnectionRecord> getConnections() {
        return connections;
    }
}
