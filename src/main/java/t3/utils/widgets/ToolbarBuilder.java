package t3.utils.widgets;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.operations.toolbar.ActionEntry;

/**
 * Fills a tool bar with one push item per entry. An item's data is its entry's name (a key such
 * as OPERATIONS_TOOLBAR_BUTTON_REMOVE_ALL), its text the key's words after "BUTTON_" ("Remove
 * all"); an entry without action gets its listeners from the caller.
 */
public class ToolbarBuilder {

    private List<ActionEntry> items = List.of();

    public void setItems(List<ActionEntry> items) {
        this.items = items;
    }

    public void build(ToolBar toolBar) {
        for (ActionEntry entry : items) {
            ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setData(entry.name);
            String words = StringUtils.defaultIfEmpty(StringUtils.substringAfter(entry.name, "BUTTON_"), entry.name);
            item.setText(StringUtils.capitalize(words.toLowerCase().replace('_', ' ')));
            item.setEnabled(entry.enabled);
            if (entry.action != null) {
                item.addListener(SWT.Selection, e -> entry.action.run());
            }
        }
    }
}
