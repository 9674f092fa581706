package app.utils.docsview;

import org.eclipse.jface.viewers.TreeViewer;

import app.utils.document.DocumentNode;

/**
 * Handles what the user does with the documents of a tree: expanding and collapsing documents
 * and arrays, copying, reloading.
 */
public interface DocumentEventHandler {

    void onExpand(DocumentNode node, TreeViewer viewer);

    void onCollapse(DocumentNode node, TreeViewer viewer);

    void copy(CopyMode mode);

    void reload();
}
