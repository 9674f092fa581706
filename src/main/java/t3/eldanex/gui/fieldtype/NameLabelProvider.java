/*
 * Labels FieldSelectionWidget's single tree column with each DocumentNode's own name.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.DocumentNode;

class NameLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        // Any element that is not a DocumentNode gets an empty label.
        return element instanceof DocumentNode ? ((DocumentNode)element).getName() : "";
    }

    NameLabelProvider(FieldSelectionWidget widget) {
        this.widget = widget;
    }

    final FieldSelectionWidget widget;
}
