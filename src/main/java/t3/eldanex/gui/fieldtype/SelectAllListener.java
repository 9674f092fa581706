/*
 * On each selection event, sets every direct child of the owner's document to CHECKED through the
 * owner's selection manager; this loop itself never visits nested nodes.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.check.CheckState;

/**
 * Check every top-level node of the document.
 */
class SelectAllListener extends SelectionAdapter {
	final FieldSelectionWidget owner;

	SelectAllListener(FieldSelectionWidget owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		for (app.utils.document.DocumentNode doc : owner.document.getChildren())
			owner.selectionManager.setCheckState(doc, CheckState.CHECKED);
	}
}
