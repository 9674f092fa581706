/*
 * On each selection event, sets the enabled state of the cancel, show-log, remove and pop-out tool
 * items from the operation selected in the panel.
 */
package t3.utils.operations.toolbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.OperationsPanel;
import t3.utils.swt.LayoutHelper;

class ToolItemStateUpdater extends SelectionAdapter {

	final ToolItem cancelItem;
	final ToolItem showLogItem;
	final ToolItem removeItem;
	final ToolItem popOutItem;
	final OperationsPanel pageView;
	final ToolbarHandler owner;

	ToolItemStateUpdater(ToolbarHandler owner, ToolItem cancelItem, ToolItem showLogItem, ToolItem removeItem,
			ToolItem popOutItem, OperationsPanel pageView) {
		this.owner = owner;
		this.cancelItem = cancelItem;
		this.showLogItem = showLogItem;
		this.removeItem = removeItem;
		this.popOutItem = popOutItem;
		this.pageView = pageView;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A single disposed item stops the whole update, so no setEnabled call reaches a disposed
		// widget.
		if (LayoutHelper.anyDisposed(cancelItem, showLogItem, removeItem, popOutItem)) {
			return;
		}
		// With no selection the buttons keep their previous state. Cancel needs a cancel token;
		// remove is offered only for finished operations.
		pageView.getSelectedOperation().ifPresent(operationItem -> {
			cancelItem.setEnabled(operationItem.getCancelToken() != null);
			// Show log follows the owner's canOpen, the same check the double-click listener makes
			// before opening.
			showLogItem.setEnabled(owner.canOpen(operationItem));
			removeItem.setEnabled(operationItem.isFinished());
			// Pop out is enabled whenever an operation is selected.
			popOutItem.setEnabled(true);
		});
	}

}
