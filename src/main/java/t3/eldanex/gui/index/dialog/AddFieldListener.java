package t3.eldanex.gui.index.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.index.model.IndexType;

/**
 * Adds the field typed or chosen in the field combo, with the type chosen in the type combo.
 */
class AddFieldListener extends SelectionAdapter {

	private final IndexFieldsPanel panel;
	private final IndexEditorPage model;

	AddFieldListener(IndexFieldsPanel panel, IndexEditorPage model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		String field = panel.fieldCombo.getText().trim();
		IndexType type = IndexType.fromDescription(panel.indexTypeCombo.getText());
		if (field.isEmpty() || type == null) {
			return;
		}
		panel.addField(field, type);
		panel.fieldCombo.setText("");
		panel.refreshFieldCombo();
		model.markModified();
	}
}
