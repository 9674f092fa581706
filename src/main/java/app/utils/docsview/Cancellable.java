package app.utils.docsview;

/**
 * Work that can be cancelled, with the delay before it starts and the time it may take.
 */
public interface Cancellable {

    boolean isCancelled();

    boolean isDone();

    void cancel();

    long getDelay();

    long getTimeout();
}
