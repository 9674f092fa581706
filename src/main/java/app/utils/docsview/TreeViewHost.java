package app.utils.docsview;

import t3.core.edit.EditHandler;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;

/**
 * The owner of a {@link DocumentTreeView}: it saves the edits made in the tree and handles the
 * tree's events and selection.
 */
public interface TreeViewHost extends DocumentEventHandler, ActionCallback {

    boolean isReadOnly();

    /** True while an operation runs, so nothing may be edited. */
    boolean isLocked();

    void revealSelection();

    void editNodeValue(DocumentNode node, FieldType type, Object value, EditHandler handler);

    void renameNode(DocumentNode node, String name);

    EditHandler getEditHandler();
}
