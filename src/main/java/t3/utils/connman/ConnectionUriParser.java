package t3.utils.connman;

import org.apache.commons.math3.util.Pair;

import com.mongodb.ConnectionString;

/**
 * Reads a MongoDB connection string into a new {@link Connection}.
 */
public final class ConnectionUriParser {

    private ConnectionUriParser() {
    }

    /**
     * The connection (named by its hosts, with the string's SSL options) and the parsed string.
     * A malformed string throws IllegalArgumentException.
     */
    public static Pair<Connection, ConnectionString> parse(String uri) {
        ConnectionString parsed = new ConnectionString(uri);
        Connection connection = new Connection(String.join(",", parsed.getHosts()), uri);
        connection.setUseSsl(Boolean.TRUE.equals(parsed.getSslEnabled()));
        connection.setAllowInvalidHostnames(Boolean.TRUE.equals(parsed.getSslInvalidHostnameAllowed()));
        return new Pair<>(connection, parsed);
    }
}
