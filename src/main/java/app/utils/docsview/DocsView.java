package app.utils.docsview;

/**
 * A view of a documents panel's documents, which may let the user edit them.
 */
public interface DocsView {

    boolean isReadOnly();

    boolean isEditingEnabled();
}
