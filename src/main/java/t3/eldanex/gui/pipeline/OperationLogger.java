package t3.eldanex.gui.pipeline;

/**
 * Receives the messages of reschema steps about fields they could not handle.
 */
@FunctionalInterface
public interface OperationLogger {
    void log(String message);
}
