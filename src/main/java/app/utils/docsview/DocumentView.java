package app.utils.docsview;

import app.utils.document.DocumentModel;

/**
 * A view that shows a document model.
 */
interface DocumentView {

    void setDocument(DocumentModel document);

    boolean isReadOnly();

    boolean isLocked();

    void clearSelection();

    boolean isTreeDisposed();
}
