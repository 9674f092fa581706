package app.sync;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import app.compare.SyncRun;
import app.eldanex.gui.TaskRunner;
import t3.utils.operations.OperationItem;

/**
 * A comparison run or a sync of one, as a background operation: registered with its controller
 * while it runs, its outcome logged and handed on.
 */
public class SyncTask implements TaskRunner.Task {
    private final String name;
    private final SyncController controller;
    private final Callable<SyncRun> work;
    private final Consumer<SyncRun> done;

    public SyncTask(String name, SyncController controller, Callable<SyncRun> work, Consumer<SyncRun> done) {
        this.name = name;
        this.controller = controller;
        this.work = work;
        this.done = done;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void run(OperationItem operation) throws Exception {
        controller.addTask(this);
        try {
            SyncRun run = work.call();
            operation.log(CollectionSync.describe(run));
            done.accept(run);
        } finally {
            controller.removeTask(this);
        }
    }
}
