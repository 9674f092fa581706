/*
 * Labels a masking unit with its descriptor's styled text and fades disabled units; other elements
 * get empty text and the default colour.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.gui.ColorPalette;
import t3.utils.widgets.StyledColumnLabelProvider;

class UnitLabelProvider extends StyledColumnLabelProvider {
	UnitLabelProvider(final DataMaskingTab tab) {
		this.tab = tab;
	}

	public StyledString getStyledText(final Object element) {
		// Is element a masking unit?
		if (element instanceof MaskingUnit)
			return ((MaskingUnit)element).getDescriptor().toStyledString();
		return new StyledString("");
	}

	@Override
	public Color getForeground(final Object element) {
		if (element instanceof MaskingUnit) {
			MaskingUnit unit = (MaskingUnit)element;
			// Null leaves enabled units in the table's normal colour; disabled ones use the table
			// foreground faded by 100.
			return unit.isEnabled() ? null : ColorPalette.fade(this.tab.controller.treeViewer.getTable().getForeground(), 100);
		}
		return null;
	}

	final DataMaskingTab tab;
}
