/*
 * Labels a column of document nodes with the description of each node's type and colors the text
 * from a ColorProvider looked up for the node; anything that is not a DocumentNode gets empty text
 * and the inherited foreground.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

public class DocumentColumnLabelProvider extends ColumnLabelProvider {

    protected t3.utils.NodeVisitor resolver;

    public DocumentColumnLabelProvider(t3.utils.NodeVisitor converter){
        this.resolver = converter;
    }

    @Override
    public String getText(Object element) {
        return element instanceof app.utils.document.DocumentNode ? ((app.utils.document.DocumentNode)element).getType().getDescription() : "";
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

        // If no ColorProvider is found the result is null, which leaves the viewer's default
        // foreground.
        return ((app.utils.document.DocumentNode)element).findAttributeUpwards(app.utils.document.ColorProvider.class).map(app.utils.document.ColorProvider::getColor).orElse(null);
    }

}
