/*
 * Wraps a ScriptUnit with a table row index and an optional CTabItem and exposes it through
 * UnitDisplayable, so the label providers can render it: title and tooltip come from the unit's
 * TargetLabel, styled text from its source, and display text from its target.
 */
package t3.eldanex.gui.jobs.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class IndexedUnit implements UnitDisplayable {
    private int index;
    private ScriptUnit unit;
    private CTabItem tabItem;



    public IndexedUnit(int index, ScriptUnit unit) {
        this.index = index;
        this.unit = unit;
    }

    @Override
    public String getTitle() {
        return unit.getLabel().getDescription();
    }

    @Override
    public StyledString getStyledText() {
        return unit.getSource().getStyledLabel();
    }

    @Override
    public String getDisplayText() {
        if (unit.getTarget() == null)
            return "";
        if (!unit.getTarget().isValid()) {
            return unit.getTarget().getErrorMessage();
        }
        return unit.getTarget().getDescription();
    }

    @Override
    public String getTooltip() {
        return unit.getLabel().getDescription();
    }

    public int getIndex() {
        return index;
    }

    public CTabItem getTabItem() {
        return tabItem;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTabItem(CTabItem tabItem) {
        this.tabItem = tabItem;
    }

    public ScriptUnit getUnit() {
        return unit;
    }
}
