package app.eldanex.gui;

/**
 * Order in which items are listed.
 */
public enum SortOrder {

    /**
     * Sort by label.
     */
    BY_LABEL,
    /**
     * Keep the order in which the items were inserted.
     */
    INSERTION_ORDER;
}
