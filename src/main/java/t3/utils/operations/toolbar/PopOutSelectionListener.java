package t3.utils.operations.toolbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PopOutSelectionListener extends SelectionAdapter {

	final ToolbarHandler owner;

	PopOutSelectionListener(ToolbarHandler owner) {
		this.owner = owner;
	}

	/**
	 * Any selection of the widget pops the operations out.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.popOut();
	}

}
