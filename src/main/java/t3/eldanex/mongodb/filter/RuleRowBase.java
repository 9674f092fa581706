package t3.eldanex.mongodb.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.TriState;
import t3.utils.gui.theming.Theme;

/**
 * A row of a query builder: one part of the filter, which the row's container joins with the
 * others.
 */
abstract class RuleRowBase extends Composite {

    final RuleContainer owner;

    RuleRowBase(Composite parent, int style, RuleContainer owner) {
        super(parent, style);
        this.owner = owner;
    }

    protected void applyTheme() {
        setForeground(Theme.getColor("primary-foreground", getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND)));
    }

    /** Shows the row's part of the filter as its tool tip. */
    void flushCaption() {
        setToolTipText(toQueryString());
    }

    /** Offers the container's field names again. */
    public abstract void refreshItems();

    public abstract boolean isEmpty();

    /** The field the row is about. */
    public abstract String getText();

    abstract void updateValueEditor();

    public abstract TriState getIncluded();

    public abstract void setIncluded(boolean include);

    /** The row's part of the filter in shell syntax. */
    public abstract String toQueryString();

    /** Whether the row's part goes into the filter. */
    protected abstract boolean isValid();
}
