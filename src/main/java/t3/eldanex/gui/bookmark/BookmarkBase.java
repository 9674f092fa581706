/*
 * Holds a saved text with its creation time, name, id, session id, path and extra attributes, and
 * flattens them into one map with toMap. Subclasses pick the item type, whose specific type string
 * becomes the key the content is stored under, and supply the entry kind and the conversion to an
 * entry. Content and timestamp are fixed at construction and the rest is set afterwards.
 * setAttributes copies the given map, so later changes to the caller's map do not reach the
 * bookmark.
 */
package t3.eldanex.gui.bookmark;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.model.Entry;
import t3.model.ItemType;

/**
 * A saved text (its content) with a name, the session and path it belongs to and free attributes;
 * kept as a map.
 */
public abstract class BookmarkBase extends Entry {

    private final String content;
    private final Instant timestamp;
    private UUID id;
    private String name;
    private UUID sessionId;
    private String path;
    private Map attributes = new HashMap();

    protected BookmarkBase(String content, Instant timestamp) {
        this.content = content;
        this.timestamp = timestamp;
    }

    protected static String timestampKey() {
        return "timestamp";
    }

    protected static String nameKey() {
        return "name";
    }

    protected static String sessionIdKey() {
        return "sessionId";
    }

    protected static String pathKey() {
        return "path";
    }

    protected static String idKey() {
        return "id";
    }

    /** The attributes, overwritten by the bookmark's own fields. */
    public Map toMap() {
        // The attributes are copied first and the fields put over them, so a field wins over an
        // attribute of the same key. For example, an attribute name "x" with bookmark name "q"
        // gives name "q". A null field is still put as a null value, so it also hides such an
        // attribute.
        Map map = new HashMap(attributes);
        map.put(getType().getSpecificTypeString(), content);
        // The timestamp goes in as epoch milliseconds and UUIDs as their text, so the map holds
        // only plain values.
        map.put(timestampKey(), timestamp == null ? null : timestamp.toEpochMilli());
        map.put(nameKey(), name);
        map.put(sessionIdKey(), sessionId == null ? null : sessionId.toString());
        map.put(pathKey(), path);
        map.put(idKey(), id == null ? null : id.toString());
        return map;
    }

    public String getContent() {
        return content;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the live map, so a caller's changes go straight into the bookmark, unlike
     * setAttributes.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = new HashMap(attributes);
    }

    public abstract ItemType getInfo();

    public abstract ItemType getType();

    public abstract EntryKind getKind();

    public abstract Entry toEntry();
}
