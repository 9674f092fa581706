package app.utils.docsview;

/**
 * A change of documents that a {@link DocumentService} runs in the background; it records how
 * many documents it changed.
 */
abstract class BaseTask {

    final DocumentService service;

    long updatedCount;

    BaseTask(DocumentService service) {
        this.service = service;
    }

    abstract void execute() throws Exception;
}
