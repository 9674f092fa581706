package app.utils.docsview;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/**
 * Marks the search matches again when a branch opens or closes, since that changes which nodes
 * have rows.
 */
class TreeExpansionHandler implements ITreeViewerListener {

    final DocumentTreeView owner;

    TreeExpansionHandler(DocumentTreeView owner) {
        this.owner = owner;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        if (owner.searchBar.isActive()) {
            owner.applySearchHighlight();
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        treeExpanded(event);
    }
}
