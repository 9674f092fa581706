package t3.utils.operations.toolbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.OperationsPanel;

class CancelSelectionListener extends SelectionAdapter {

	final ToolbarHandler owner;
	final OperationsPanel pageView;

	CancelSelectionListener(ToolbarHandler owner, OperationsPanel pageView) {
		this.owner = owner;
		this.pageView = pageView;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Cancels the panel's selected operation through its controller; a click with no
		// selection does nothing.
		pageView.getSelectedOperation().ifPresent(o -> {
			pageView.getController().cancel(o);
		});
	}

}
