/*
 * Viewer filter for FieldListPanel: while the panel's filtering flag is set, only marked
 * DocumentNodes are shown; otherwise every element passes.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.utils.document.DocumentNode;

class MatchingFieldFilter extends ViewerFilter {

    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // The panel's flag is read on every call, so a viewer refresh is enough to apply a change
        // of filtering state.
        if (this.panel.filtering) {
            DocumentNode node = (DocumentNode)element;
            return node.getMarked();
        } else {
            return true;
        }
    }

    MatchingFieldFilter(FieldListPanel panel) {
        this.panel = panel;
    }

    final FieldListPanel panel;
}
