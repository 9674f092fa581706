/*
 * Unchecks each top-level field of the owner's document. The selection manager also unchecks each
 * field's descendants and reports the new selection once for every top-level field.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.check.CheckState;

/**
 * Uncheck every top-level node of the document.
 */
class DeselectAllListener extends SelectionAdapter {
	final FieldSelectionWidget owner;

	DeselectAllListener(FieldSelectionWidget owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		for (app.utils.document.DocumentNode doc : owner.document.getChildren())
			owner.selectionManager.setCheckState(doc, CheckState.UNCHECKED);
	}
}
