package t3.auth.api.model;

/**
 * A shared connection as the Access Manager lists it in a group, without its address; the id is
 * a UUID's text.
 */
public final class ConnectionRecord {

    private final String id;
    private final String name;
    private final boolean readOnly;
    private final boolean autoConnect;

    public ConnectionRecord(String id, String name, boolean readOnly, boolean autoConnect) {
        this.id = id;
        this.name = name;
        this.readOnly = readOnly;
        this.autoConnect = autoConnect;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }
}
