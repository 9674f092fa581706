/*
 * Column provider whose text is the unit's getDisplayText, so for an IndexedUnit the column shows
 * the target description, its error message when invalid, or nothing when no target is set.
 */
package t3.eldanex.gui.jobs.ui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.jobs.model.UnitDisplayable;

public class UnitNameLabelProvider extends ColumnLabelProvider {

    public UnitNameLabelProvider() {
    }

    @Override
    public String getText(Object element) {
        return ((UnitDisplayable) element).getDisplayText();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
