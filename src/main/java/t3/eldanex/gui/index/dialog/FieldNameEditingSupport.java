/*
 * After the inherited editor stores the new name in the row, pushes the panel's rows back into the
 * edited index, refreshes the field suggestions, and marks the dialog modified so that it
 * validates again.
 */
package t3.eldanex.gui.index.dialog;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Renames a field in place and writes the change into the index.
 */
class FieldNameEditingSupport extends t3.eldanex.gui.index.editor.FieldNameEditingSupport {

	private final IndexFieldsPanel panel;
	private final IndexEditorPage model;

	FieldNameEditingSupport(IndexFieldsPanel panel, TableViewer viewer, IndexEditorPage model) {
		super(viewer);
		this.panel = panel;
		this.model = model;
	}

	@Override
	protected void setValue(Object element, Object value) {
		super.setValue(element, value);
		panel.updateModel(model.getIndex());
		panel.refreshFieldCombo();
		model.markModified();
	}
}
