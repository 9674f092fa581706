package t3.utils.layout;

import java.util.List;

/**
 * Where a table stands: the indexes of its selected rows, the index of its focused column (-1 for
 * none) and its first visible row.
 */
public record SelectionState(List<Integer> rows, int column, int top) {
}
