package t3.eldanex.gui.bookmark;

/**
 * What a bookmark entry holds.
 */
public enum EntryKind {
    SQL_QUERY
}
