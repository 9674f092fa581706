/*
 * Describes one collection to compare: which stored connection, database and collection, plus a
 * filter query and projection held as strings that default to "{}". The constructor looks up a
 * display name for the connection in the ConnectionManager singleton when the object is built.
 * toMap and fromMap convert the config to and from a plain map keyed by field name, and copy
 * chains the two. fromVersionedMap reads a map that has no connection id and takes the id from the
 * caller. registerConverters gives XStream short aliases for the field names.
 */
package app.compare;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.collections.MapUtils;

public class CollectionConfig {

    public static final String DEFAULT_FILTER_QUERY = "{}";
    public static final String DEFAULT_PROJECTION_FIELDS = "{}";

    /**
     * toMap writes this under "VERSION"; fromMap only requires that key to exist and does not
     * compare its value.
     */
    private static final String        FORMAT_VERSION = "6";
    private final        UUID          connectionId;
    /**
     * Set once in the constructor and never refreshed; it is left out of equals and hashCode, so
     * configs that differ only in this name are equal.
     */
    private final        String        connectionName;
    private final        String        databaseName;
    private final        String        collectionName;
    private              String        filterQuery;
    private              String        projectionFields;

    public CollectionConfig(UUID connectionId, String databaseName, String collectionName, String filterQuery, String projectionFields) {
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.filterQuery = filterQuery;
        this.projectionFields = projectionFields;

        // The name is fixed at construction: if getConnection returns null, the placeholder stays,
        // because the field is final.
        Connection connection = ConnectionManager.getInstance().getConnection(connectionId);
        if (connection != null) {
            connectionName = connection.getName();
        } else {
            connectionName = "Connection not found";
        }
    }

    /**
     * Goes through toMap and fromMap, so the copy gets a newly looked-up connection name. A null
     * filterQuery stays null, because toMap still writes the key and fromMap uses the default only
     * when the key is absent.
     */
    public CollectionConfig copy() {
        return CollectionConfig.fromMap(toMap());
    }

    public static CollectionConfig fromMap(Map map) throws IllegalStateException {
        // All four keys must be present, and any absent ones are listed in the exception message;
        // a key mapped to null passes this check. Values are cast directly, so a value of the
        // wrong type throws ClassCastException.
        Set missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION", "connectionId", "databaseName", "collectionName"), map);

        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: "+missingFields);
        } else {
            UUID connectionId = (UUID)      map.get("connectionId");
            String databaseName     = (String)  map.get("databaseName");
            String collectionName   = (String)  map.get("collectionName");
            // The default applies only to a missing key: a map without "filterQuery" yields "{}",
            // but one holding "filterQuery" mapped to null yields null.
            String filterQuery      = map.containsKey("filterQuery") ? (String)  map.get("filterQuery") : DEFAULT_FILTER_QUERY;
            String projectionFields = map.containsKey("projectionFields") ? (String)  map.get("projectionFields") : DEFAULT_PROJECTION_FIELDS;

            return new CollectionConfig(connectionId,databaseName,collectionName,filterQuery,projectionFields);
        }
    }

    public static CollectionConfig fromVersionedMap(Map map, @Nullable UUID connectionId) throws IllegalStateException {
        Set missingFields = MapUtils.findMissingKeys(Sets.newHashSet("VERSION", "databaseName", "collectionName"), map);

        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: "+missingFields);
        } else {
            Object version          = map.get("VERSION");
            String databaseName     = (String)  map.get("databaseName");
            String collectionName   = (String)  map.get("collectionName");
            String filterQuery      = map.containsKey("filterQuery") ? (String)  map.get("filterQuery") : DEFAULT_FILTER_QUERY;
            String projectionFields = map.containsKey("projectionFields") ? (String)  map.get("projectionFields") : DEFAULT_PROJECTION_FIELDS;

            // Only the VERSION value "5.0.0" is accepted; any other value, including the "6" that
            // toMap writes, throws IllegalStateException.
            if (version.equals("5.0.0")) {
                return new CollectionConfig(connectionId,databaseName,collectionName,filterQuery,projectionFields);
            } else {
                throw new IllegalStateException("Unsupported configuration format: "+version);
            }
        }
    }

    public Map toMap() {
        // LinkedHashMap keeps the keys in insertion order, with VERSION first.
        Map map = new LinkedHashMap();
        map.put("VERSION",FORMAT_VERSION);
        map.put("connectionId", connectionId);
        map.put("databaseName", databaseName);
        map.put("collectionName", collectionName);
        map.put("filterQuery", filterQuery);
        map.put("projectionFields", projectionFields);
        return map;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public String getProjectionFields() {
        return projectionFields;
    }

    /**
     * Null becomes "{}", whereas setFilterQuery stores null as given.
     */
    public void setProjectionFields(String projectionFields) {
        if (projectionFields == null) {
            projectionFields = DEFAULT_PROJECTION_FIELDS;
        }
        this.projectionFields = projectionFields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectionConfig that = (CollectionConfig) o;
        // Compares id, database, collection, filter and projection; connectionName is excluded,
        // the same fields that hashCode uses.
        return Objects.equals(connectionId, that.connectionId) && Objects.equals(collectionName, that.collectionName) && Objects.equals(databaseName, that.databaseName) && Objects.equals(filterQuery, that.filterQuery) && Objects.equals(projectionFields, that.projectionFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, databaseName, collectionName, filterQuery, projectionFields);
    }

    @Override
    public String toString() {
        // Shows the connection name, database, collection and filter only; connectionId and
        // projectionFields are not printed.
        return "CollectionConfigData{" +
               ", connectionName='" + connectionName + '\'' +
               ", databaseName='" + databaseName + '\'' +
               ", collectionName='" + collectionName + '\'' +
               ", filterQuery='" + filterQuery + '\'' +
               '}';
    }

	/**
	 * getDeclaredField throws NoSuchFieldException if a listed field is renamed; the exception is
	 * logged and the aliases after that field are not registered.
	 */
	static public void registerConverters(XStream xstream) {
		try {
			xstream.aliasField("dF", CollectionConfig.class, CollectionConfig.class.getDeclaredField("DEFAULT_FILTER_QUERY").getName());
			xstream.aliasField("dG", CollectionConfig.class, CollectionConfig.class.getDeclaredField("DEFAULT_PROJECTION_FIELDS").getName());
			xstream.aliasField("dH", CollectionConfig.class, CollectionConfig.class.getDeclaredField("FORMAT_VERSION").getName());
			xstream.aliasField("dI", CollectionConfig.class, CollectionConfig.class.getDeclaredField("databaseName").getName());
			xstream.aliasField("dJ", CollectionConfig.class, CollectionConfig.class.getDeclaredField("collectionName").getName());
			xstream.aliasField("dK", CollectionConfig.class, CollectionConfig.class.getDeclaredField("filterQuery").getName());
			xstream.aliasField("dL", CollectionConfig.class, CollectionConfig.class.getDeclaredField("projectionFields").getName());
		} catch (NoSuchFieldException e) {
			Logger.error(e,"Field not found");
		}
	}
}
