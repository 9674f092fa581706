/*
 * Skips the delegate once cancel has been called, and sets done after each run, even a skipped
 * one.
 */
package app.utils.docsview;

/**
 * A plain Runnable made cancellable: once cancelled, it no longer runs.
 */
class RunnableWrapper implements CancellableRunnable {

    private final Runnable delegate;
    /**
     * Volatile, so a cancel from another thread is seen by the running one; a cancel that comes
     * after the check does not stop the delegate.
     */
    private volatile boolean cancelled;
    private volatile boolean done;

    RunnableWrapper(Runnable delegate) {
        this.delegate = delegate;
    }

    public void execute() {
        delegate.run();
    }

    @Override
    public void run() {
        if (!cancelled) {
            execute();
        }
        // Not reached if the delegate throws, so done stays false.
        done = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
