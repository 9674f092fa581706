/*
 * Applies a finished asynchronous document update to the reporter, and does nothing once the
 * reporter is disposed. A single-value update writes the new value under the key and refreshes. A
 * field update across documents sets a count status and refreshes. Otherwise the result's root is
 * shown.
 */
package app.utils.docsview;

import app.utils.document.DocumentNode;
import t3.utils.tasks.callback.AsyncCallback;

class DocumentUpdateCallback extends AsyncCallback {

    final ErrorReporter tree;
    final String key;
    final boolean valueUpdated;
    final String fieldName;
    final DocumentNode result;
    final DocumentService owner;

    DocumentUpdateCallback(DocumentService owner, ErrorReporter tree, String key, boolean valueUpdated,
            String fieldName, DocumentNode result) {
        this.owner = owner;
        this.tree = tree;
        this.key = key;
        this.valueUpdated = valueUpdated;
        this.fieldName = fieldName;
        this.result = result;
    }

    @Override
    public void run() {
        if (tree.isDisposed()) {
            return;
        }
        if (isSingle()) {
            tree.setValue(key, newValue());
            tree.clearBusy();
            tree.refresh();
        } else if (valueUpdated) {
            // Example: an updatedCount of 1 gives "in 1 document.", and 3 gives "in 3 documents.".
            tree.setStatus(key, "Value updated for " + fieldName + " in " + updatedCount
                    + (updatedCount == 1L ? " document." : " documents."));
            tree.clearBusy();
            tree.refresh();
        } else {
            tree.clearBusy();
            tree.showResult(result.getRoot());
        }
    }

}
