package t3.security.permissions;

import com.mongodb.client.model.Filters;

import org.bson.Document;

import app.auth.AccessManager;
import t3.utils.Feature;
import t3.utils.connman.Connection;

/**
 * Access to the documents of a connection: shared connections of the Access Manager follow its
 * grants, views are filtered and never writable.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** A connection shared by the Access Manager is readable only while it grants it. */
    public static boolean isReadable(Connection connection) {
        return connection.getProjectId() == null || AccessManager.getInstance().hasConnectionAccess(connection.getId());
    }

    /** With the Access Manager switched on, changes need a live session. */
    public static boolean isWritable() {
        return !Feature.ACCESS_MANAGER.isEnabled() || AccessManager.getInstance().isActive();
    }

    /** Whether the collection is a view, whose documents a pipeline filters. */
    public static boolean isFiltered(Connection connection, String database, String collection) {
        Document info = connection.getClient().getDatabase(database).listCollections()
                .filter(Filters.eq("name", collection)).first();
        return info != null && "view".equals(info.getString("type"));
    }
}
