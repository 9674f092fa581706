/*
 * Runs the RUN command through CommandHistory on each selection. An unregistered RUN throws, and a
 * failing command is logged without notifying history listeners.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.CommandIds;

class ExecuteCommandListener extends SelectionAdapter {
	ExecuteCommandListener(final CommandHistory history) {
		this.history = history;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		this.history.execute(CommandIds.RUN);
	}

	final CommandHistory history;
}
