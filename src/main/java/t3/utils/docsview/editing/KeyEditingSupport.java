/*
 * Lets the key column of the document tree edit a field's name. canEdit picks the nodes that may
 * be renamed, and getValue fills a text cell editor with the current name. setValue hands a
 * changed name to the view, which does the renaming.
 */
package t3.utils.docsview.editing;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;

import app.utils.docsview.DocumentTreeView;
import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;

/**
 * Renames a field in place (F2 on the key column).
 */
public class KeyEditingSupport extends EditingSupport {

    private final DocumentTreeView view;

    public KeyEditingSupport(DocumentTreeView view) {
        super(view.getViewer());
        this.view = view;
    }

    @Override
    protected boolean canEdit(Object element) {
        // Document roots are never renamed here, nor are nodes whose parent is not an ArrayField.
        // For any other node, the provider decides.
        return element instanceof DocumentNode node && !(node instanceof DocumentRoot) && node.getParent() instanceof ArrayField
                && view.getProvider().canEdit(element);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return new TextCellEditor(view.getTree());
    }

    @Override
    protected Object getValue(Object element) {
        return ((DocumentNode) element).getName();
    }

    @Override
    protected void setValue(Object element, Object value) {
        DocumentNode node = (DocumentNode) element;
        String name = ((String) value).trim();
        // After trimming, blank input or the unchanged name leaves the node as it is.
        if (!name.isEmpty() && !name.equals(node.getName())) {
            view.renameNode(node, name);
        }
    }
}
