package app.auth;

/**
 * A builder class for constructing {@code ConnectionInfo} instances. This class follows
 * the builder design pattern and provides methods to set various attributes of the
 * connection information incrementally and in a fluent style.
 */
public final class ConnectionInfoBuilder {
    /**
     * Package-private so the ConnectionInfo constructor can read them directly. Leaving name or
     * projectId unset makes build() throw.
     */
    String name;
    String projectId;
    boolean readOnly;
    boolean autoConnect;
    String id;

    public ConnectionInfoBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public ConnectionInfoBuilder withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public ConnectionInfoBuilder withReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public ConnectionInfoBuilder withAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    public ConnectionInfoBuilder withId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Each call creates a new ConnectionInfo from the current values, so the builder can be
     * reused.
     */
    public ConnectionInfo build() {
        return new ConnectionInfo(this);
    }
}
