package app.utils.docsview;

/**
 * The modes of a documents panel, as the switches over them number them.
 */
enum DocumentViewMode {
    TREE, TABLE, JSON
}
