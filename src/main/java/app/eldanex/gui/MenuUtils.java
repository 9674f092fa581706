package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.AppFeature;
import t3.utils.AppInfo;
import t3.utils.gui.TextMenuItem;
import t3.utils.gui.icons.ImageLoader;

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

    public static MenuItem addItem(Menu menu, String label, Runnable action) {
        return addItemEnabled(menu, label, true, action);
    }

    public static MenuItem addItemEnabled(Menu menu, String label, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.setEnabled(enabled);
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.run()));
        return item;
    }

    /** The item's label shows the key of its command. */
    static void addMenuItemAction(Menu menu, MenuItemAction action) {
        TextMenuItem item = new TextMenuItem(menu, SWT.PUSH);
        item.setText(action.label());
        item.setKeyBinding(action.actionId().getAccelerator());
        item.setEnabled(action.enabled());
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.action().run()));
    }

    /**
     * The item is shown in every edition; choosing it runs its action only where the edition
     * enables its feature.
     */
    static void addExplorerItem(Menu menu, ExplorerMenuItem explorer, String helpTopic) {
        MenuItem item = addItem(menu, explorer.label(), () -> {
            if (AppInfo.isAllowed(menu.getShell(), explorer.feature())) {
                explorer.action().run();
            }
        });
        item.setImage(ImageLoader.load(explorer.icon()));
        item.setToolTipText(explorer.toolTip());
    }

    /** A separator, unless the menu is empty or already ends with one. */
    public static void addSeparator(Menu menu) {
        int count = menu.getItemCount();
        if (count > 0 && (menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) == 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

    /** Adds the items only where the edition enables the feature. */
    public static void whenFeatureEnabled(AppFeature feature, Runnable addItems) {
        if (AppInfo.hasFeature(feature)) {
            addItems.run();
        }
    }
}
