/*
 * Drives the viewer checkboxes: an element is checked only if it is an enabled MaskingUnit, and
 * nothing is ever shown grayed.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.ICheckStateProvider;

class UnitCheckStateProvider implements ICheckStateProvider {
	UnitCheckStateProvider(final DataMaskingTab tab) {
		this.tab = tab;
	}

	public boolean isChecked(final Object element) {
		if (element instanceof MaskingUnit)
			return ((MaskingUnit)element).isEnabled();
		return false;
	}

	public boolean isGrayed(final Object element) {
		return false;
	}

	final DataMaskingTab tab;
}
