/*
 * Calls the tab's own execute method on each selection, rather than running a registered command
 * through CommandHistory.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExecuteButtonListener extends SelectionAdapter {
	ExecuteButtonListener(final DataMaskingTab panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.panel.execute();
	}

	final DataMaskingTab panel;
}
