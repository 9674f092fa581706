package app.eldanex.gui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.pmw.tinylog.Logger;

import app.utils.concurrent.BackgroundExecutors;
import app.utils.concurrent.TaskRegistry;
import app.utils.docsview.TaskKey;
import t3.utils.operations.OperationItem;

/**
 * Runs long work (exports, imports, copies, reschema and compare runs) on the background pool,
 * registered for cancel, and shows it in the operations panels.
 */
public final class TaskRunner {

    /** Long work for {@link TaskRunner#submit}. */
    public interface Task {

        /** The operation's name in the panel. */
        String getName();

        /**
         * Does the work on a pool thread. Reports progress, status log lines and output folder
         * to the operation, and ends early when {@code operation.isCancelled()} or the thread is
         * interrupted. A thrown exception marks the operation failed.
         */
        void run(OperationItem operation) throws Exception;
    }

    private static final AtomicLong ids = new AtomicLong();

    private TaskRunner() {
    }

    /**
     * Queues the task and returns its operation, which the panels list at once.
     */
    public static OperationItem submit(Task task) {
        TaskKey key = new TaskKey(task.getName(), ids.incrementAndGet());
        OperationItem operation = new OperationItem(task.getName(), () -> TaskRegistry.cancel(key),
                OperationsPanel::refreshAll);
        FutureTask<Void> future = new FutureTask<>(() -> {
            operation.setState(OperationItem.State.RUNNING);
            task.run(operation);
            return null;
        }) {
            @Override
            protected void done() {
                try {
                    get();
                    operation.setProgress(100);
                    operation.setState(OperationItem.State.DONE);
                } catch (CancellationException e) {
                    operation.log("Cancelled");
                    operation.setState(OperationItem.State.CANCELLED);
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Logger.error(cause, "operation {} failed", task.getName());
                    operation.log("Failed: " + cause);
                    operation.setState(OperationItem.State.FAILED);
                }
            }
        };
        OperationsPanel.add(operation);
        TaskRegistry.register(key, future, null);
        BackgroundExecutors.backgroundPool.execute(future);
        return operation;
    }
}
