package t3.utils.docsview.tableview;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.utils.docsview.SortOrder;

/**
 * Orders of the columns by their field paths.
 */
final class ColumnComparators {

    private ColumnComparators() {
    }

    /** Natural keeps the order of the fields, Alphabetical sorts them by name. */
    static Comparator<String> forOrder(SortOrder order) {
        return order == SortOrder.Alphabetical ? Comparator.naturalOrder() : (a, b) -> 0;
    }

    /** The order the user dragged the columns into; columns never placed come after, in the fallback order. */
    static Comparator<String> custom(Map<String, Integer> orders, List<String> names, SortOrder fallback) {
        Comparator<String> placed = Comparator.comparing(name -> orders.getOrDefault(name, Integer.MAX_VALUE));
        return placed.thenComparing(forOrder(fallback));
    }
}
