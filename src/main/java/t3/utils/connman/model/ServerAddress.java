/*
 * Holds an immutable host and port that compare by both values and print as "host:port"; parse
 * splits that text back at its last colon.
 */
package t3.utils.connman.model;

import java.util.Objects;

/**
 * A host and port; its text form "host:port" is read back by {@link #parse(String)}.
 */
public final class ServerAddress {

    private final String host;
    private final int port;

    /** An empty address: no host, port 0. */
    public ServerAddress() {
        this("", 0);
    }

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ServerAddress(ServerAddress other) {
        this(other.host, other.port);
    }

    public static ServerAddress parse(String text) throws ServerAddressParseException {
        // The last colon is used, so "::1:27017" gives host "::1" and port 27017; null text or
        // text without a colon is rejected.
        int colon = text == null ? -1 : text.lastIndexOf(':');
        if (colon < 0) {
            throw new ServerAddressParseException("not a host:port address: " + text);
        }
        try {
            // The port is not range-checked and the host may be empty, so ":0" parses to a value
            // equal to the one the no-argument constructor makes.
            return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new ServerAddressParseException("not a port number in " + text);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServerAddress other && host.equals(other.host) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
