package app.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * The ConnectionGroupList class represents a list of connection groups.
 * It provides methods to add groups and retrieve the list of groups.
 */
public class ConnectionGroupList {
    private final List<ConnectionGroup> groups = new ArrayList<>();

    public ConnectionGroupList() {
    }

    /**
     * Shallow copy. The new list is independent, but the ConnectionGroup objects and their
     * connection lists are shared with the source.
     */
    private ConnectionGroupList(ConnectionGroupList source) {
        this.groups.addAll(source.getGroups());
    }

    public static ConnectionGroupList copyOf(ConnectionGroupList source) {
        return new ConnectionGroupList(source);
    }

    public void addGroup(ConnectionGroup group) {
        this.groups.add(group);
    }

    /**
     * Live list: adding to it changes this instance.
     */
    public List<ConnectionGroup> getGroups() {
        return groups;
    }
}
