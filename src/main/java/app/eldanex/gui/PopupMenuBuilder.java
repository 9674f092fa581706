package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a context menu, collected before MenuUtils.show puts them into the menu.
 */
public class PopupMenuBuilder {
    /** The items in order; null for a separator. */
    final List<Item> items = new ArrayList<>();

    record Item(String label, boolean enabled, Runnable action) {
    }

    public void add(String label, Runnable action) {
        add(label, true, action);
    }

    public void add(String label, boolean enabled, Runnable action) {
        items.add(new Item(label, enabled, action));
    }

    public void addSeparator() {
        items.add(null);
    }
}
