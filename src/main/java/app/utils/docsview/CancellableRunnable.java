/*
 * Runnable that can also be cancelled, with zero delay and zero timeout by default; wrap adapts a
 * plain Runnable through RunnableWrapper.
 */
package app.utils.docsview;

public interface CancellableRunnable extends Runnable, Cancellable {
    @Override
    void run();

    @Override
    boolean isCancelled();

    @Override
    boolean isDone();

    @Override
    void cancel();

    @Override
    default long getDelay() {
        return 0;
    }

    @Override
    default long getTimeout() {
        return 0;
    }

    static CancellableRunnable wrap(Runnable delegate) {
        return new RunnableWrapper(delegate);
    }
}
