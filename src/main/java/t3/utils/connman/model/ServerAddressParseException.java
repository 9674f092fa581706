package t3.utils.connman.model;

/**
 * Text that is not a "host:port" server address.
 */
public class ServerAddressParseException extends Exception {

    public ServerAddressParseException(String message) {
        super(message);
    }
}
