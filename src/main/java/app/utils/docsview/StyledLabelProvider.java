package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.utils.document.FieldType;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;

/**
 * Column labels of a document tree, with the icon of each field type.
 */
public abstract class StyledLabelProvider extends ColumnLabelProvider {

    protected Image iconFor(FieldType type) {
        if (type == FieldType.ARRAY) {
            return ImageLoader.load(IconType.Array);
        }
        return ImageLoader.load(type == FieldType.OBJECT || type == FieldType.DOCUMENT ? IconType.Document : IconType.Field);
    }
}
