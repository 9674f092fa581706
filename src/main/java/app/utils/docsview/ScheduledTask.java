/*
 * Adapts a timed task to DelayedAction, taking the delay from the task and running the task when
 * the action executes.
 */
package app.utils.docsview;

class ScheduledTask extends DelayedAction {

    private final t3.utils.tasks.timed.TimedTask task;

    public ScheduledTask(DocumentsController owner, t3.utils.tasks.timed.TimedTask task) {
        super(owner);
        this.task = task;
    }

    @Override
    public void execute() {
        task.run();
    }

    @Override
    public long getDelay() {
        return task.getDelay();

    }
}
