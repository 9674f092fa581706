package t3.utils.operations.toolbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {

	final ToolbarHandler owner;

	ActionSelectionListener(ToolbarHandler owner) {
		this.owner = owner;
	}

	/**
	 * Any selection of the widget runs the owner's single action.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.runAction();
	}

}
