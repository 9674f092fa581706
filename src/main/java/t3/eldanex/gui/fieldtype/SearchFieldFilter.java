/*
 * Hides tree rows in FieldSelectionWidget while its filter text is non-empty, keeping only the
 * nodes that the filter listener marked as matches or as ancestors of matches.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.utils.document.DocumentNode;

class SearchFieldFilter extends ViewerFilter {

    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (this.widget.filtering) {
            DocumentNode node = (DocumentNode)element;
            // Marks are set before the refresh that calls this method, so it only reads them.
            return node.getMarked();
        } else {
            return true;
        }
    }

    SearchFieldFilter(FieldSelectionWidget widget) {
        this.widget = widget;
    }

    final FieldSelectionWidget widget;
}
