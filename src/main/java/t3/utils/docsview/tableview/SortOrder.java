package t3.utils.docsview.tableview;

/**
 * The order of the rows by a column: as given, ascending or descending.
 */
public enum SortOrder {
    NONE, ASCENDING, DESCENDING;

    /** The next order of a header click: ascending, descending, then as given again. */
    public SortOrder next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
