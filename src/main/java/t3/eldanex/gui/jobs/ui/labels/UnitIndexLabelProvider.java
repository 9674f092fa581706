/*
 * Index column provider: shows an IndexedUnit's index as its text and leaves the foreground color
 * to the default.
 */
package t3.eldanex.gui.jobs.ui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.jobs.model.IndexedUnit;
import t3.eldanex.gui.jobs.model.UnitDisplayable;

public class UnitIndexLabelProvider extends ColumnLabelProvider {

    public UnitIndexLabelProvider() {
    }

    @Override
    public String getText(Object element) {
        UnitDisplayable unitDisplayable = (UnitDisplayable) element;
        String text = null;
        if(unitDisplayable instanceof IndexedUnit)
            text = Integer.toString(((IndexedUnit) unitDisplayable).getIndex());
        return text;
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
