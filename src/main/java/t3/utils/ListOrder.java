package t3.utils;

import java.util.List;

/**
 * Moves an element of a list next to another one.
 */
public final class ListOrder {

    private ListOrder() {
    }

    /** Moves moved right after anchor. */
    public static <T> void placeAfter(List<T> list, T moved, T anchor) {
        if (anchor != moved && list.remove(moved)) {
            list.add(list.indexOf(anchor) + 1, moved);
        }
    }

    /** Moves moved right before anchor. */
    public static <T> void placeBefore(List<T> list, T moved, T anchor) {
        if (anchor != moved && list.remove(moved)) {
            list.add(list.indexOf(anchor), moved);
        }
    }
}
