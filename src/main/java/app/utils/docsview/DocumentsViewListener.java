package app.utils.docsview;

/**
 * Told about the user's requests in a documents view.
 */
public interface DocumentsViewListener {

    void exportDocuments();
}
