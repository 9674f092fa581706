/*
 * Labels each tree cell with its node's name; an element that is not a DocumentNode gets an empty
 * label instead of failing.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Provide field name for {@link ColumnLabelProvider}.
 */
class FieldNameLabelProvider extends ColumnLabelProvider {
	final FieldListPanel owner;

	FieldNameLabelProvider(FieldListPanel owner) {
		this.owner = owner;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof app.utils.document.DocumentNode)
			return ((app.utils.document.DocumentNode)element).getName();
		else
			return "";
	}
}
