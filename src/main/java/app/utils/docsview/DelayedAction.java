package app.utils.docsview;

/**
 * An action of a documents view that runs after a delay, unless it is cancelled first.
 */
abstract class DelayedAction extends RunnableWrapper {

    final DocumentsController owner;

    DelayedAction(DocumentsController owner) {
        super(null);
        this.owner = owner;
    }

    @Override
    public abstract void execute();
}
