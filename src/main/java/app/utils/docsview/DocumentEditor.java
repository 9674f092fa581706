package app.utils.docsview;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.core.edit.StyleProvider;

/**
 * Writes the values a table view edits to the documents' collection, and keeps the view's host
 * told about the selection.
 */
public interface DocumentEditor {

    boolean isReadOnly();

    /** Whether a value may be edited now: the view is writable and no operation runs. */
    boolean isEditingEnabled();

    /** Sets the value of the node in its document on the server. */
    void setValue(DocumentNode node, FieldType type, Object value, StyleProvider styleProvider);

    /** Shows the document of the event, read again from the server. */
    void apply(RefreshEvent event, StyleProvider styleProvider);

    /** Tells the host that the selection changed. */
    void refreshState();

    /** The colours of the cells. */
    StyleProvider getStyleProvider();
}
