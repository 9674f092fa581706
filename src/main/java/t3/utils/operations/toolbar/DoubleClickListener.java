/*
 * On a double click, opens the owner's selected operation, but only when one is selected and the
 * owner reports that it can be opened.
 */
package t3.utils.operations.toolbar;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import t3.utils.operations.OperationItem;

class DoubleClickListener extends MouseAdapter {

	final ToolbarHandler owner;

	DoubleClickListener(ToolbarHandler owner) {
		this.owner = owner;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		OperationItem o = owner.getSelected();
		if (o != null && owner.canOpen(o)) {
			owner.open(o);
		}
	}

}
