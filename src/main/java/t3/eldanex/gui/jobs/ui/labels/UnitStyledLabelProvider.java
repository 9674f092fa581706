/*
 * Styled column provider for places where JFace asks an IStyledLabelProvider for text: the styled
 * text and tooltip come straight from the UnitDisplayable, which for an IndexedUnit are its
 * source's styled label and its TargetLabel description. Foreground color stays the default.
 */
package t3.eldanex.gui.jobs.ui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.jobs.model.UnitDisplayable;

public class UnitStyledLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {


    public UnitStyledLabelProvider() {
    }

    public String getToolTipText(Object element) {
        return ((UnitDisplayable) element).getTooltip();
    }

    public Color getForeground(Object element) {
        return super.getForeground(element);
    }

    @Override
    public StyledString getStyledText(Object element) {
        return ((UnitDisplayable) element).getStyledText();
    }
}
