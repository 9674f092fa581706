/*
 * Shows a context menu for the selected row of the index field table and rebuilds it on each
 * request, so its items act on the row selected at that moment. Up and down swap the row with its
 * neighbour through the panel, and remove fires the panel's remove button.
 */
package t3.eldanex.gui.index.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

/**
 * Context menu of a field row: move it up or down, or remove it.
 */
class FieldMenuDetectListener implements MenuDetectListener {

	private final IndexFieldsPanel panel;
	private final Menu menu;

	FieldMenuDetectListener(IndexFieldsPanel panel) {
		this.panel = panel;
		// A single menu owned by the table is reused for every request.
		this.menu = new Menu(panel.table);
	}

	@Override
	public void menuDetected(MenuDetectEvent e) {
		TableItem item = panel.getSelectedItem();
		if (item == null) {
			return;
		}
		int row = panel.table.indexOf(item);
		for (MenuItem old : menu.getItems()) {
			old.dispose();
		}
		// With three rows, row 0 offers only Move Down and row 2 only Move Up.
		add(menu, "Move &Up", row > 0, () -> panel.swapRows(row, row - 1));
		add(menu, "Move &Down", row < panel.table.getItemCount() - 1, () -> panel.swapRows(row, row + 1));
		// Removal goes through the remove button's listeners, so it shares that button's handling.
		add(menu, "&Remove Field", true, () -> panel.removeItem.notifyListeners(SWT.Selection, null));
		menu.setLocation(e.x, e.y);
		menu.setVisible(true);
	}

	private static void add(Menu menu, String text, boolean enabled, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setEnabled(enabled);
		item.addListener(SWT.Selection, e -> action.run());
	}
}
