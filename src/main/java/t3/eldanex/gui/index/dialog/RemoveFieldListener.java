/*
 * Handles the remove item: drops the selected field, refreshes the field combo, disables the
 * remove item until another field is selected, and marks the index page modified.
 */
package t3.eldanex.gui.index.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected field from the index.
 */
class RemoveFieldListener extends SelectionAdapter {

	private final IndexFieldsPanel panel;
	private final IndexEditorPage model;

	RemoveFieldListener(IndexFieldsPanel panel, IndexEditorPage model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.removeSelectedField();
		panel.refreshFieldCombo();
		panel.removeItem.setEnabled(false);
		model.markModified();
	}
}
