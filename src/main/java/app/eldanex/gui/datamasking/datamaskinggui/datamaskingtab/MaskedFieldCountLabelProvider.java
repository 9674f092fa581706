/*
 * Column labels for masking units: the text gives the masked field count of the unit's root node,
 * and disabled units are drawn faded.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.IdValidator;
import t3.utils.gui.ColorPalette;
import t3.utils.widgets.StyledColumnLabelProvider;

class MaskedFieldCountLabelProvider extends StyledColumnLabelProvider {
	MaskedFieldCountLabelProvider(final DataMaskingTab tab) {
		this.tab = tab;
	}

	@Override
	public Color getForeground(final Object element) {
		// Is element a unit?
		if (element instanceof MaskingUnit) {
			MaskingUnit unit = (MaskingUnit)element;
			// Null keeps the table's default colour for enabled units; disabled ones use the table
			// foreground faded by 100 through ColorPalette.
			return unit.isEnabled() ? null : ColorPalette.fade(this.tab.controller.treeViewer.getTable().getForeground(), 100);
		}
		return null;
	}

	public StyledString getStyledText(final Object element) {
		if (element instanceof MaskingUnit) {
			MaskingRootNode root = ((MaskingUnit)element).getNode();

			// Is the unit fully initialized?
			if (root == null)
				return new StyledString("");

			// Get masked field count.
			int count = root.getFieldCount();

			// Create value label.
			return new StyledString(count + " " + IdValidator.pluralize("field", count) + " masked");
		}
		return new StyledString("");
	}

	final DataMaskingTab tab;
}
