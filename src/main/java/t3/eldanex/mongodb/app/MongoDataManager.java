package t3.eldanex.mongodb.app;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * The MongoDB data the program holds for the signed-in user.
 */
public final class MongoDataManager {

    private MongoDataManager() {
    }

    /** Closes and forgets the connections shared by the Access Manager (those of a project). */
    public static void clearData() {
        for (Connection connection : ConnectionManager.getInstance().getConnections()) {
            if (connection.getProjectId() != null) {
                ConnectionManager.getInstance().remove(connection);
            }
        }
    }
}
