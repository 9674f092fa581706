/*
 * Immutable per-connection values built through ConnectionInfoBuilder and read by AccessManager to
 * configure a parsed Connection.
 */
package app.auth;

import java.util.Objects;

public final class ConnectionInfo {
    private final String name;
    private final String projectId;
    private final boolean readOnly;
    private final boolean autoConnect;

    private final String id;

    /**
     * name and projectId must be set or construction throws NullPointerException with the given
     * message. id may stay null, and unset booleans default to false.
     */
    ConnectionInfo(ConnectionInfoBuilder builder) {
        this.name = Objects.requireNonNull(builder.name, "name cannot be null");
        this.projectId = Objects.requireNonNull(builder.projectId, "projectId cannot be null");
        this.readOnly = builder.readOnly;
        this.autoConnect = builder.autoConnect;
        this.id = builder.id;
    }

    public String getName() {
        return name;
    }

    public String getProjectId() {
        return projectId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public String getId() {
        return id;
    }

    public static ConnectionInfoBuilder builder() {
        return new ConnectionInfoBuilder();
    }
}
