package t3.utils.connman.mongodb;

/**
 * The TLS protocol versions a connection can be limited to.
 */
public enum TlsVersion {
    TLS_1_2("TLSv1.2"),
    TLS_1_3("TLSv1.3");

    private final String protocol;

    TlsVersion(String protocol) {
        this.protocol = protocol;
    }

    /** The JSSE protocol name, such as "TLSv1.2". */
    public String getProtocol() {
        return protocol;
    }

    /** The version with this protocol name, or null. */
    public static TlsVersion fromProtocol(String protocol) {
        for (TlsVersion version : values()) {
            if (version.protocol.equals(protocol)) {
                return version;
            }
        }
        return null;
    }
}
