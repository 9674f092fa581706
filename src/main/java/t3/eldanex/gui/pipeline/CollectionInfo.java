/*
 * Identifies a collection by its name, connection and database, with value equality over all three
 * so it can serve as a map or set key. toMap and fromMap convert to and from a map with the keys
 * name, source and location. toString gives location.name, the form used in logs and dialogs.
 */
package t3.eldanex.gui.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A collection that reschema steps read or write: its name, the connection it is on (source,
 * null when none) and its database (location).
 */
public class CollectionInfo {
    private final String name;
    private final String source;
    private final String location;

    public CollectionInfo(String name, String source, String location) {
        this.name = name;
        this.source = source;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getLocation() {
        return location;
    }

    public CollectionInfo copy() {
        return new CollectionInfo(name, source, location);
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("name", name);
        map.put("source", source);
        map.put("location", location);
        return map;
    }

    public static CollectionInfo fromMap(Map map) {
        // A missing key gives null for that field.
        return new CollectionInfo((String) map.get("name"), (String) map.get("source"), (String) map.get("location"));
    }

    @Override
    public boolean equals(Object other) {
        // Two collections with the same name but in different databases or on different
        // connections are different targets.
        return other instanceof CollectionInfo info && Objects.equals(name, info.name) && Objects.equals(source, info.source)
                && Objects.equals(location, info.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, source, location);
    }

    @Override
    public String toString() {
        return location + "." + name;
    }
}
