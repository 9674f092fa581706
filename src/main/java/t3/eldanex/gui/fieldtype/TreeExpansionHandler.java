package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/**
 * Shows the check states on the items that an expanded node gets.
 */
class TreeExpansionHandler implements ITreeViewerListener {

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        this.widget.selectionManager.updateFilterResults();
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }

    TreeExpansionHandler(FieldSelectionWidget widget) {
        this.widget = widget;
    }

    final FieldSelectionWidget widget;
}
