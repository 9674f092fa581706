package t3.utils.settings.view;

/**
 * How a documents view shows its documents: as a tree, as a table, or as JSON text.
 */
public enum ViewType {
    TREE_VIEW, TABLE_VIEW, JSON_VIEW
}
