package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;

import t3.text.TextUtils;
import app.utils.docsview.StyledLabelProvider;
import app.utils.document.FieldType;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.schema.SchemaType;

class MaskingTreeLabelProvider extends StyledLabelProvider {
	MaskingTreeLabelProvider(final DataMaskingTab provider) {
		this.provider = provider;
	}

	/**
	 * Root and placeholder nodes get no text. A unit group lists its field type descriptions
	 * joined by commas, truncated to 50 characters.
	 */
	@Override
	public String getText(final Object element) {
		// Is element the root node?
		if (element instanceof MaskingRootNode)
			// Prohibit root node label.
			return "";

		// Is element a unit group?
		if (element instanceof UnitGroup)
			// Get unit label.
			return TextUtils.truncate(((UnitGroup)element).getFields().stream().
				map(SchemaField::getType).
				map(SchemaType::getFieldType).
				map(FieldType::getDescription).
				collect(Collectors.joining(", ")), 50);

		// Is element the placeholder node?
		if (element instanceof PlaceholderNode)
			// Prohibit placeholder node label.
			return "";

		// Return default label.
		return super.getText(element);
	}

	@Override
	public Color getForeground(final Object element) {
		// The host's resolver decides the colour from the focused unit and receives the default
		// foreground to fall back on.
		return (Color)this.provider.foregroundResolver.apply(element, super.getForeground(element), this.provider.controller.getFocusedUnit());
	}

	/**
	 * The tooltip lists every field type, one per line and untruncated.
	 */
	@Override
	public String getToolTipText(final Object element) {
		// Return unit group field types.
		if (element instanceof UnitGroup)
			return ((UnitGroup)element).getFields().stream().
				map(SchemaField::getType).
				map(SchemaType::getFieldType).
				map(FieldType::getDescription).
				collect(Collectors.joining(System.lineSeparator()));

		// Is element the placeholder node?
		if (element instanceof PlaceholderNode)
			// Prohibit tooltip for placeholder node.
			return "";

		// Return default tooltip.
		return super.getToolTipText(element);
	}

	final DataMaskingTab provider;
}
