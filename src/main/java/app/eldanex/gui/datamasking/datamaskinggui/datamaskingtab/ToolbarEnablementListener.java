/*
 * Keeps six of the tab's buttons in step with the viewer selection. An empty selection turns them
 * all off; otherwise each button follows whether the tab's toolbar enables its matching TabAction.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class ToolbarEnablementListener implements ISelectionChangedListener {
	ToolbarEnablementListener(final DataMaskingTab tab) {
		this.tab = tab;
	}

	@Override
	public void selectionChanged(final SelectionChangedEvent event) {
		// Get selection.
		ISelection selection = event.getSelection();
		// The early return keeps the toolbar from being queried when nothing is selected.
		if (selection.isEmpty()) {
			// Disable all navigation and modification items.
			disableButtons();
			return;
		}

		// Enable buttons for the selection.
		this.tab.moveDownButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.MOVE_DOWN));
		this.tab.moveUpButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.MOVE_UP));

		this.tab.addChildButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.ADD_CHILD));
		this.tab.addSiblingButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.ADD_SIBLING));

		this.tab.editButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.EDIT_MASKING));
		this.tab.removeButton.setEnabled(this.tab.toolbar.isEnabled(TabAction.REMOVE_MASKING));
	}

	private void disableButtons() {
		// Disable navigation and modification buttons for this tab.
		this.tab.moveDownButton.setEnabled(false);
		this.tab.moveUpButton.setEnabled(false);

		this.tab.addChildButton.setEnabled(false);
		this.tab.addSiblingButton.setEnabled(false);

		this.tab.editButton.setEnabled(false);
		this.tab.removeButton.setEnabled(false);
	}

	final DataMaskingTab tab;
}
