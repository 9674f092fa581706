package t3.utils.export.source;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.TextStyles;
import t3.utils.connman.Connection;

/**
 * Where exported documents come from: a collection of a connection, or documents a view holds.
 */
public abstract class ExportSource {
    protected final Connection connection;
    protected final String database;
    protected final String collection;

    protected ExportSource(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public abstract SourceType getType();

    /**
     * The documents, read anew on each call.
     */
    public abstract Iterable<Document> documents();

    /**
     * The number of documents, for the progress.
     */
    public abstract long count();

    public Connection getConnection() {
        return connection;
    }

    /**
     * Null when the source has no connection.
     */
    public UUID getConnectionId() {
        return connection == null ? null : connection.getId();
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }

    /**
     * The connection's name, "" without one.
     */
    public String getRootName() {
        return connection == null ? "" : connection.getDisplayName();
    }

    /**
     * database.collection, in the parent and leaf formats.
     */
    public StyledString getStyledLabel() {
        return TextStyles.styled(database, getParentFormat()).append(".").append(TextStyles.styled(collection, getLeafFormat()));
    }

    public String getParentFormat() {
        return TextStyles.QUALIFIER;
    }

    public String getLeafFormat() {
        return TextStyles.BOLD;
    }

    public boolean isValid() {
        return collection != null;
    }

    /**
     * The keys that SourceFactory.create reads back.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("type", getType().name());
        map.put("connectionId", getConnectionId() == null ? null : getConnectionId().toString());
        map.put("database", database);
        map.put("collection", collection);
        return map;
    }

    @Override
    public String toString() {
        return database + "." + collection;
    }
}
