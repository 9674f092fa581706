package t3.utils.ssh;

/**
 * Holds the ways an SSH login can authenticate.
 */
public interface SshCredentialContainer {

    enum AUTH_MODE {
        PASSWORD,
        PRIVATE_KEY;

        /** The mode that toString names; any other text gives PASSWORD. */
        public static AUTH_MODE fromString(String text) {
            for (AUTH_MODE mode : values()) {
                if (mode.toString().equals(text)) {
                    return mode;
                }
            }
            return PASSWORD;
        }
    }
}
