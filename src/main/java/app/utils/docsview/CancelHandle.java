package app.utils.docsview;

/**
 * Stops a running task, beside the interrupt of its Future.
 */
@FunctionalInterface
public interface CancelHandle {

    void cancel();
}
