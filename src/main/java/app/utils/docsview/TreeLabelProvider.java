/*
 * Supplies the text, icons, colors, fonts and tooltips for the rows of a document tree, choosing
 * each by the element's type. Document nodes get an HTML-escaped name, an optional type icon and
 * an inherited color. ObjectId nodes also get a tooltip formatted by the resolver.
 * DocumentPageWindow rows show a count of the remaining items, and String elements use the header
 * font.
 */
package app.utils.docsview;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import app.utils.document.FieldType;

public class TreeLabelProvider extends StyledLabelProvider {

	protected Display display;
	protected Font normalFont;
	protected Font emphasisFont;
	protected Font headerFont;
	protected boolean showIcons;
	protected t3.utils.NodeVisitor resolver;

	public TreeLabelProvider(Font normalFont,
							 Font emphasisFont,
							 Font headerFont,
							 boolean showIcons,
							 t3.utils.NodeVisitor resolver){

		this.normalFont=normalFont;
		this.emphasisFont=emphasisFont;
		this.headerFont=headerFont;
		this.showIcons=showIcons;
		this.resolver=resolver;
	}

	@Override
	public String getText(Object element) {

		if (element==null){
			return "";
		} else if (element instanceof app.utils.document.DocumentNode){
			// Only DocumentNode names are HTML-escaped; DocumentField names and plain strings are
			// returned unchanged.
			return t3.utils.text.Escapes.HTML.escape(((app.utils.document.DocumentNode)element).getName());
		} else if (element instanceof app.utils.document.DocumentField){
			return  ((app.utils.document.DocumentField) element).getName() ;
		} else if (element instanceof String){
			return (String)element;
		}else if (element instanceof DocumentPageWindow){
			// A paging row shows the remaining count, so 25 remaining reads "(25 more...)".
			return "(" + ((DocumentPageWindow)element).getRemaining() + " more...)";
		} else {
			return "";
		}
	}

	@Override
	public Image getImage(Object element) {

		if (!(element instanceof app.utils.document.DocumentNode)){
			return null;
		} else {

			// Icons come from the node's getType only when showIcons is set.
			if (this.showIcons) {
				return iconFor(((app.utils.document.DocumentNode) element).getType());
			} else {
				return null;
			}
		}
	}

	@Override
	public Color getBackground(Object element) {
		return super.getBackground(element);
	}

	@Override
	public Color getForeground(Object element) {

		if (!(element instanceof app.utils.document.DocumentNode)){
			return super.getForeground(element);
		}

		// Unlike the column provider, a node without a ColorProvider falls back to the inherited
		// foreground instead of null.
		return ((app.utils.document.DocumentNode)element).findAttributeUpwards(app.utils.document.ColorProvider.class).map(app.utils.document.ColorProvider::getColor).orElse(super.getForeground(element));
	}


	@Override
	public Font getFont(Object element) {

		if (element==null){

			return super.getFont(null);

		} else if (element instanceof String){ //if it is a column header

			return headerFont;

		} else {

			return super.getFont(element);
		}
	}

	@Override
	public String getToolTipText(Object element){

		// Without a resolver every element, DocumentPageWindow included, gets the inherited
		// tooltip, because this check comes first.
		if (resolver==null){
			return super.getToolTipText(element);
		} else if (element instanceof  DocumentPageWindow){

			return "Double-click to view more";

		} else if (element instanceof app.utils.document.DocumentNode){

			app.utils.document.DocumentNode node = (app.utils.document.DocumentNode)element;

			// Only ObjectId nodes get a formatted value as their tooltip; every other field type
			// falls back to the inherited one.
			if (node.getType() == FieldType.OBJECT_ID){
				return resolver.formatValue(node.getValue());
			} else {
				return super.getToolTipText(element);
			}
		} else {

			return super.getToolTipText(element);
		}
	}

}
