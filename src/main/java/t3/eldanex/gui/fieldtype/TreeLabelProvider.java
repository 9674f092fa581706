/*
 * Labels each source-field tree node with its name followed by its field type's description in
 * parentheses.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.DocumentNode;

/**
 * Shows a source field by its name and type.
 */
class TreeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        DocumentNode node = (DocumentNode) element;
        // A node named city shows as "city (" plus its type's description plus ")".
        return node.getName() + " (" + node.getFieldType().getDescription() + ")";
    }

    TreeLabelProvider(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    final AddFieldDialog dialog;
}
