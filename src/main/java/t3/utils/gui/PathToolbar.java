/*
 * Rebuilds a flat toolbar from the crumb list on every setPath call, putting a disabled ">" item
 * between neighbours and passing a crumb's target to the callback when its item is pressed.
 */
package t3.utils.gui;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A row of {@link Breadcrumb}s separated by "&gt;"; choosing one with a target hands the target on.
 */
public class PathToolbar extends Composite {

    private final ToolBar bar;

    public PathToolbar(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        bar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
    }

    public <T> void setPath(List<? extends Breadcrumb> path, Consumer<T> onSelect) {
        // Old items and separators are disposed first, so repeated calls do not pile up.
        for (ToolItem item : bar.getItems()) {
            item.dispose();
        }
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {
                ToolItem separator = new ToolItem(bar, SWT.PUSH);
                separator.setText(">");
                separator.setEnabled(false);
            }
            Breadcrumb crumb = path.get(i);
            ToolItem item = new ToolItem(bar, SWT.PUSH);
            // SWT reads "&" as a mnemonic marker, so it is doubled to show literally; a null text
            // becomes empty.
            item.setText(crumb.getText() == null ? "" : crumb.getText().replace("&", "&&"));
            // A crumb without a target is shown but disabled, so it cannot send null to the
            // callback.
            item.setEnabled(crumb.getTarget() != null);
            item.addListener(SWT.Selection, e -> onSelect.accept((T) crumb.getTarget()));
        }
        // The parent is laid out again because the bar's width changes with its items.
        getParent().layout(true, true);
    }
}
