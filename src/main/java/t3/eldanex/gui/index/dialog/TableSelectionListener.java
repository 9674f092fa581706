/*
 * Keeps the remove item's enabled state in step with the field table's selection: it is enabled
 * only while the page is editable and a field is selected.
 */
package t3.eldanex.gui.index.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.LayoutHelper;

/**
 * Enables the remove item while one field is selected.
 */
class TableSelectionListener extends SelectionAdapter {

	private final IndexFieldsPanel panel;
	private final IndexEditorPage model;

	TableSelectionListener(IndexFieldsPanel panel, IndexEditorPage model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Skips the update once the remove item has been disposed, such as after the panel is torn
		// down.
		if (!LayoutHelper.isDisposed(panel.removeItem)) {
			panel.removeItem.setEnabled(!model.isReadOnly() && panel.getSelectedItem() != null);
		}
	}
}
