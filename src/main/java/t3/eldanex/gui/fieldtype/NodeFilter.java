package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.utils.document.DocumentNode;

class NodeFilter extends ViewerFilter {

    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // While the dialog's filter text is non-empty, only the nodes it marked pass.
        return !this.dialog.filterActive || ((DocumentNode) element).getMarked();
    }

    NodeFilter(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    final AddFieldDialog dialog;
}
