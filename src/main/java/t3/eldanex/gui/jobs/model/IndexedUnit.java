package t3.eldanex.gui.jobs.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

/**
 * Wraps a unit with its row index for display.
 */
public class IndexedUnit implements UnitDisplayable {
    private int anM;
    private ScriptUnit aks;
    /**
     * Null until setTabItem is called.
     */
    private CTabItem anN;



    public IndexedUnit(int index, ScriptUnit unit) {
        this.anM = index;
        this.aks = unit;
    }

    @Override
    public String getTitle() {
        return aks.getLabel().getDescription();
    }

    @Override
    public StyledString getStyledText() {
        return aks.getSource().getStyledLabel();
    }

    /**
     * No target gives an empty string; an invalid target shows its error message instead of its
     * description.
     */
    @Override
    public String getDisplayText() {
        if (aks.getTarget() == null)
            return "";
        if (!aks.getTarget().isValid()) {
            return aks.getTarget().getErrorMessage();
        }
        return aks.getTarget().getDescription();
    }

    @Override
    public String getTooltip() {
        // Same text as getTitle.
        return aks.getLabel().getDescription();
    }

    public int getIndex() {
        return anM;
    }

    public CTabItem getTabItem() {
        return anN;
    }

    public void setIndex(int index) {
        this.anM = index;
    }

    public void setTabItem(CTabItem tabItem) {
        this.anN = tabItem;
    }

    public ScriptUnit getUnit() {
        return aks;
    }
}
