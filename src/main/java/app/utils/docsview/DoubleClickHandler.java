/*
 * Handles double-clicks in a document tree. An expandable item is toggled open or closed, and the
 * owner's node state is kept in step. A DocumentPageWindow row grows its page and refreshes its
 * source so that more children appear. All of this runs as one action passed to
 * owner.runWithoutRedraw.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

import app.utils.document.DocumentNode;

class DoubleClickHandler implements IDoubleClickListener {

    final DocumentTreeView owner;

    DoubleClickHandler(DocumentTreeView owner) {
        this.owner = owner;
    }

    /**
     * Double-click event handler
     */
    @Override
    public void doubleClick(DoubleClickEvent event) {

        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection == null || selection.isEmpty()) {
            return;
        }

        // Only the first selected element is acted on, even when several are selected.
        Object item = selection.getFirstElement();

        owner.runWithoutRedraw(() -> {

            if (((ITreeContentProvider) owner.viewer.getContentProvider()).hasChildren(item)) {
                // Collapsing closes every level below the item, while expanding opens just one
                // level; the casts expect any expandable item to be a DocumentNode.
                if (owner.viewer.getExpandedState(item)) {
                    owner.viewer.collapseToLevel(item, TreeViewer.ALL_LEVELS);
                    owner.setNodeExpanded((DocumentNode) item, false);
                }
                else {
                    owner.viewer.expandToLevel(item, 1);
                    owner.expandNode((DocumentNode) item);
                }
            }

            // Expanding or collapsing changes the visible rows, so an active search highlight is
            // applied again.
            if (owner.searchBar.isActive()) {
                owner.applySearchHighlight();
            }

            if (item instanceof DocumentPageWindow) {
                DocumentPageWindow window = (DocumentPageWindow) selection.getFirstElement();
                // The selection is read before increasePageSize and refresh and restored
                // afterwards, so the user's place survives the redraw of the source.
                DocumentNode selected = window.getSelected();
                window.increasePageSize();
                owner.viewer.refresh(window.getSource());

                if (selected !=null)  {
                    owner.viewer.setSelection(new StructuredSelection(selected), true);
                }
            }
        });
    }
}
