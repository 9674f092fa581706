/*
 * Holds a fixed snapshot of selected objects and answers type and sameness questions about it.
 * Instances come only from of(), which copies the array into an unmodifiable list, or returns one
 * shared empty instance for a null or empty array. Every check streams the list anew.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable wrapper around a list of objects. */
public final class SelectedItems {

    private static final SelectedItems EMPTY =
            new SelectedItems(List.of());

    private final List items;

    private SelectedItems(List items) {
        this.items = items;
    }

    public static SelectedItems of(Object[] objects) {
        if (objects == null || objects.length == 0) {
            return EMPTY;
        }
        ArrayList list = new ArrayList<>(objects.length);
        Collections.addAll(list, objects);
        return new SelectedItems(Collections.unmodifiableList(list));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public List filterInstances(Class type) {
        return items.stream()
                .filter(type::isInstance)
                .map(type::cast)
                .toList();
    }

    /**
     * True for an empty selection, since allMatch holds when there are no elements.
     */
    public boolean allInstancesOf(Class type) {
        return items.stream()
                .allMatch(type::isInstance);
    }

    public boolean isSingleInstanceOf(Class type) {
        return items.size() == 1
                && type.isInstance(items.get(0));
    }

    /**
     * Non-KeyedItem objects are skipped, so a selection without keyed items passes; keys a, a give
     * one distinct key and true, keys a, b give two and false.
     */
    public boolean allSameKey() {
        return items.stream()
                .filter(o -> o instanceof t3.utils.items.KeyedItem)
                .map(o -> ((t3.utils.items.KeyedItem) o).getKey())
                .distinct()
                .count() <= 1;
    }

    public boolean allSameName() {
        return items.stream()
                .filter(o -> o instanceof t3.utils.items.NamedItem)
                .map(o -> ((t3.utils.items.NamedItem) o).getName())
                .distinct()
                .count() <= 1;
    }

    public boolean allSame() {
        return allSameKey() && allSameName();
    }
}
