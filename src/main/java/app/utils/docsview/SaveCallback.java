package app.utils.docsview;

import app.utils.document.DocumentRoot;
import t3.utils.tasks.callback.AsyncCallback;

/**
 * Ends the save of a document's JSON: the view shows the document as the server now has it and
 * the editor closes, or the failure is reported and the editor keeps the user's text.
 */
class SaveCallback extends AsyncCallback {

    final DocumentEditController controller;
    final DocumentRoot source;
    final StringHolder content;
    final DocumentRoot[] updated;

    SaveCallback(DocumentEditController controller, DocumentRoot source, StringHolder content, DocumentRoot[] updated) {
        this.controller = controller;
        this.source = source;
        this.content = content;
        this.updated = updated;
    }

    @Override
    public void run() {
        DocumentsViewBase view = controller.view;
        view.clearBusy();
        if (getFailure() != null || updated[0] == null) {
            controller.onSaveFailed(source, content, getFailure() != null ? getFailure()
                    : new IllegalStateException("The document was not found; it may have been deleted."));
            return;
        }
        view.setValue(DocumentsViewBase.keyOf(source), updated[0]);
        if (view.editors.containsKey(source)) {
            view.editors.get(source).close();
        }
    }
}
