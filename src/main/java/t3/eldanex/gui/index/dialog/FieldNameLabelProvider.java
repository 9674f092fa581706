/*
 * Labels a field-table row with its DocumentNode name, and gives any other element an empty cell.
 */
package t3.eldanex.gui.index.dialog;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.DocumentNode;

/**
 * Shows a field row's field name.
 */
class FieldNameLabelProvider extends ColumnLabelProvider {

	private final IndexFieldsPanel panel;

	FieldNameLabelProvider(IndexFieldsPanel panel) {
		this.panel = panel;
	}

	@Override
	public String getText(Object element) {
		return element instanceof DocumentNode node ? node.getName() : "";
	}
}
