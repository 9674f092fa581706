package t3.utils;

/**
 * An index definition that cannot be turned into the driver's index options.
 */
public class IndexException extends Exception {

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
