/*
 * Turns each selection on its widget into an onEditSelection call on the tab's actions object,
 * ignoring the event details.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditSelectionListener extends SelectionAdapter {
	EditSelectionListener(final DataMaskingTabActions controller) {
		this.controller = controller;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.controller.onEditSelection();
	}

	final DataMaskingTabActions controller;
}
