/*
 * Edits a DocumentNode's value as an integer weight through a text cell. The value is shown in its
 * string form; typed text is parsed, stored as an int, redrawn and reported through onChange.
 */
package t3.eldanex.gui.index.editor;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.TableViewer;

import t3.utils.editing.ViewerEditingSupport;
import app.utils.document.DocumentNode;

public class WeightEditingSupport extends ViewerEditingSupport {
	
	private final Consumer onChange;

	public WeightEditingSupport(TableViewer viewer, Consumer onChange) {
		super(viewer);
		this.onChange = onChange;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof DocumentNode;
	}

	@Override
	protected Object getValue(Object element) {
		
		if (element instanceof DocumentNode) {
			Object value = ((DocumentNode)element).getValue();
			return value == null ? "" : value.toString();
		} else {
			return "";
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof DocumentNode && value instanceof String) {
			int weight;
			try {
				weight = Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				// Text that is not an integer, e.g. "2.5" or "", leaves the node unchanged and
				// skips the callback.
				return;
			}
			
			((DocumentNode)element).setValue(weight);
			getViewer().update(element, null);
			// The callback receives null, so it only signals that some weight changed.
			onChange.accept(null);
		}
	}

}
