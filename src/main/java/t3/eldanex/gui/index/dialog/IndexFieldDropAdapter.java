package t3.eldanex.gui.index.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.ListOrder;
import app.utils.document.DocumentNode;

/**
 * Drop adapter for drag'n'drop table editor.
 * 
 */
class IndexFieldDropAdapter extends ViewerDropAdapter {

	final IndexEditorPage model;
	final IndexFieldsPanel owner;

	/**
	 * The field node on which the drop happened.
	 */
	private DocumentNode dropTargetField = null;

	/**
	 * The drop location relative to the target field: LOCATION_BEFORE,
	 * LOCATION_AFTER, LOCATION_ON or LOCATION_NONE.
	 */
	private int dropLocation = -1;

	IndexFieldDropAdapter(IndexFieldsPanel owner, Viewer viewer, IndexEditorPage model) {
		super(viewer);
		this.owner = owner;
		this.model = model;
	}

	@Override
	public void drop(DropTargetEvent event) {
		Object target = determineTarget(event);

		if (target instanceof DocumentNode) {
			// Target and location are captured before super.drop, which is what calls performDrop.
			dropLocation = determineLocation(event);
			dropTargetField = (DocumentNode) target;
		}

		super.drop(event);

	}

	@Override
	public boolean performDrop(Object data) {

		if (dropTargetField == null || !(data instanceof String)) {
			return false;
		}

		final String rawData = (String) data;

		// do not shuffle when moving field node to "outside table" ..
		if (dropLocation == LOCATION_NONE) {
			return false;
		}

		// Only payloads with the shuffle prefix are accepted. Any other text is rejected.
		if (rawData.startsWith(IndexFieldsPanel.SHUFFLE_PREFIX)) {
			// extract position of dragged field ..
			int position;
			try {
				// The rest of the payload must be an integer row index, e.g. "7". Anything else
				// rejects the drop.
				position = Integer.parseInt(rawData.substring(IndexFieldsPanel.SHUFFLE_PREFIX.length()));
			} catch (NumberFormatException nfex) {
				return false;
			}

			// cache field list ..
			List<DocumentNode> fields = new ArrayList<DocumentNode>();
			for (TableItem fieldItem : owner.table.getItems()) {
				fields.add((DocumentNode) fieldItem.getData());
			}

			// get table item at position ..
			TableItem ti = owner.table.getItem(position);

			// get dragged node ..
			DocumentNode dragged = null;
			Optional<DocumentNode> draggedMatch = fields.stream().filter(n -> ti.getText(0).equals(n.getName())).findFirst();
			if (draggedMatch.isPresent()) {
				dragged = draggedMatch.get();
			}

			// get drop target node ..
			DocumentNode dropTarget = null;
			Optional<DocumentNode> targetMatch = fields.stream().filter(n -> dropTargetField.getName().equals(n.getName()))
					.findFirst();
			if (targetMatch.isPresent()) {
				dropTarget = targetMatch.get();
			}

			if (dragged == null || dropTarget == null) {
				return false;
			}

			// .. now do shuffle fields ..
			if (dropLocation == LOCATION_ON
					|| dropLocation == LOCATION_AFTER) {
				ListOrder.placeAfter(fields, dragged, dropTarget);
			} else if (dropLocation == LOCATION_BEFORE) {
				ListOrder.placeBefore(fields, dragged, dropTarget);
			}

			// pull back ..
			owner.viewer.setInput(fields);
			owner.viewer.refresh();

			// apply change to model ..
			owner.updateModel(model.getIndex());

			// mark as modified ..
			model.markModified();

		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Only drops onto a row are accepted. Drops on empty table space are refused.
		return (target != null);
	}

}
