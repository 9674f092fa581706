package t3.utils.widgets;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

/**
 * A column label provider whose text is styled; wrap it in a DelegatingStyledCellLabelProvider.
 */
public abstract class StyledColumnLabelProvider extends ColumnLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    @Override
    public String getText(Object element) {
        return getStyledText(element).getString();
    }
}
