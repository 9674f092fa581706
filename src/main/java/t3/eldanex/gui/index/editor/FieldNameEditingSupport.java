/*
 * Lets a JFace table cell rename a DocumentNode: the cell shows the node's name, and an edit
 * writes the new text back through String.valueOf and then redraws that row.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.TableViewer;

import t3.utils.editing.ViewerEditingSupport;
import app.utils.document.DocumentNode;

public class FieldNameEditingSupport extends ViewerEditingSupport {

	public FieldNameEditingSupport(TableViewer viewer) {
		super(viewer);
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof DocumentNode;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof DocumentNode) {
			return ((DocumentNode)element).getName();
		} else {
			// Rows that are not nodes show an empty string, and canEdit already keeps them from
			// being edited.
			return "";
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof DocumentNode) {
			((DocumentNode)element).setName(String.valueOf(value));
			getViewer().update(element, null);
		}
	}

}
