package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Filling menus.
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    public static void clear(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
    }

    /**
     * Puts the builder's items into the menu (being shown); a separator only between two items.
     */
    public static void show(Menu menu, PopupMenuBuilder builder) {
        boolean separate = false;
        for (PopupMenuBuilder.Item item : builder.items) {
            if (item == null) {
                separate = menu.getItemCount() > 0;
                continue;
            }
            if (separate) {
                new MenuItem(menu, SWT.SEPARATOR);
                separate = false;
            }
            MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
            menuItem.setText(item.label());
            menuItem.setEnabled(item.enabled());
            menuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> item.action().run()));
        }
    }
}
