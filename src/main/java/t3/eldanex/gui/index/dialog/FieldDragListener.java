package t3.eldanex.gui.index.dialog;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.TableItem;

/**
 * Drags the selected field row; the payload names its row for the drop adapter.
 */
class FieldDragListener extends DragSourceAdapter {

	private final IndexFieldsPanel panel;

	FieldDragListener(IndexFieldsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		event.doit = panel.getSelectedItem() != null;
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		TableItem item = panel.getSelectedItem();
		event.data = IndexFieldsPanel.SHUFFLE_PREFIX + (item == null ? -1 : panel.table.indexOf(item));
	}
}
