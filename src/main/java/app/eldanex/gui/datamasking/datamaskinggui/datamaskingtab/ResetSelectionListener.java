/*
 * Resets the tab's toolbar on each selection, reading the toolbar field when the event fires
 * rather than at construction.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends SelectionAdapter {
	ResetSelectionListener(final DataMaskingTab owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		this.owner.toolbar.reset();
	}

	final DataMaskingTab owner;
}
