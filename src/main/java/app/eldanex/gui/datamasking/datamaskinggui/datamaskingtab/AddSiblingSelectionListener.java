/*
 * Forwards each selection on the widget it is attached to into the tab's addSibling call, ignoring
 * the event details.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddSiblingSelectionListener extends SelectionAdapter {
	AddSiblingSelectionListener(final DataMaskingTab panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.panel.addSibling();
	}

	final DataMaskingTab panel;
}
