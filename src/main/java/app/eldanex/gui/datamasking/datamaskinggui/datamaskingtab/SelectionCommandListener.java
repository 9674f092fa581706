/*
 * Runs the APPLY command through the tab's CommandHistory on each selection. An unregistered APPLY
 * throws, and a failed command is only logged.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.CommandIds;

class SelectionCommandListener extends SelectionAdapter {
	SelectionCommandListener(final DataMaskingTab controller) {
		this.controller = controller;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.controller.history.execute(CommandIds.APPLY);
	}

	final DataMaskingTab controller;
}
