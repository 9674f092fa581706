package t3.utils.tasks.callback;

/**
 * Runs on the UI thread when a background update has finished, with what the update did.
 */
public abstract class AsyncCallback implements Runnable {

    /** The number of documents the update changed. */
    protected long updatedCount;

    private boolean single;

    private Object newValue;

    private Throwable failure;

    /**
     * Records the result before the callback runs: the count, whether exactly one known
     * document changed, and its new state.
     */
    public void setResult(long updatedCount, boolean single, Object newValue) {
        this.updatedCount = updatedCount;
        this.single = single;
        this.newValue = newValue;
    }

    /** Records that the update failed, before the callback runs. */
    public void setFailure(Throwable failure) {
        this.failure = failure;
    }

    protected Throwable getFailure() {
        return failure;
    }

    protected boolean isSingle() {
        return single;
    }

    protected Object newValue() {
        return newValue;
    }
}
