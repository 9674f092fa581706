package app.utils.docsview;

import app.utils.document.DocumentRoot;

/**
 * What a background change of documents reports to its view.
 */
interface ErrorReporter {

    void report(String title, Exception error);

    boolean isDisposed();

    /** Shows a status and marks the view busy until {@link #clearBusy()}. */
    void setStatus(String key, String status);

    void clearBusy();

    /** Shows the new state of the document whose key (its _id in shell syntax) is given. */
    void setValue(String key, Object document);

    void refresh();

    /** Shows the documents again, the given one selected. */
    void showResult(DocumentRoot root);
}
