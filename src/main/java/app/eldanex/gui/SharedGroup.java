package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.auth.AccessManager;
import app.auth.ConnectionGroup;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * A group of connections that the Access Manager shares with the signed-in user, in the
 * connection tree above its connections' nodes.
 */
public record SharedGroup(Connection root, List<ConnectionNode> nodes) {

    /** The groups of an active Access Manager (feature on, valid session); none otherwise. */
    static List<SharedGroup> load(TreeViewer viewer) {
        List<SharedGroup> groups = new ArrayList<>();
        AccessManager accessManager = AccessManager.getInstance();
        if (accessManager == null || !accessManager.isActive()) {
            return groups;
        }
        try {
            for (ConnectionGroup group : accessManager.getConnections().getGroups()) {
                List<ConnectionNode> nodes = new ArrayList<>();
                for (Connection connection : group.getConnections()) {
                    ConnectionManager.getInstance().add(connection);
                    nodes.add(new ConnectionNode(connection, viewer));
                }
                groups.add(new SharedGroup(group.getRoot(), nodes));
            }
        } catch (RuntimeException e) {
            Logger.error(e, "cannot load the shared connections");
        }
        return groups;
    }

    @Override
    public String toString() {
        return root.getDisplayName();
    }
}
