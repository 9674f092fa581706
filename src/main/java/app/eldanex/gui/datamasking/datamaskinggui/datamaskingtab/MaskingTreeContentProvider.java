/*
 * Supplies a flat list of schema fields: a null input gives no elements, and no element has a
 * parent or children.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Objects;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.sqlexport.schema.SchemaField;

class MaskingTreeContentProvider implements ITreeContentProvider {
	MaskingTreeContentProvider(final DataMaskingTab owner) {
		this.owner = owner;
	}

	public Object[] getElements(final Object inputElement) {
		// Any input other than a SchemaField array or null fails with ClassCastException.
		return Objects.requireNonNullElseGet((SchemaField[])inputElement, () -> new Object[0]);
	}

	@Override
	public boolean hasChildren(final Object element) {
		return false;
	}

	public Object getParent(final Object element) {
		return null;
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		return new Object[0];
	}

	final DataMaskingTab owner;
}
