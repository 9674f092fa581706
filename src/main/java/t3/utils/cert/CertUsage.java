package t3.utils.cert;

/**
 * How the server's certificate is checked on an SSL connection.
 */
public enum CertUsage {
    SYSTEM_CA("Trusted by the system's CAs"),
    OWN_CA("Signed by my root CA file"),
    ANY("Accept any certificate");

    private final String label;

    CertUsage(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The constant that toString names, or null. */
    public static CertUsage fromString(String text) {
        for (CertUsage usage : values()) {
            if (usage.toString().equals(text)) {
                return usage;
            }
        }
        return null;
    }
}
