/*
 * Calls the tab's addChild on each selection of its button, ignoring the event details.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelButtonListener extends SelectionAdapter {
	PanelButtonListener(final DataMaskingTab panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.panel.addChild();
	}

	final DataMaskingTab panel;
}
