package t3.eldanex.gui.view;

/**
 * Counts the bookmarks read without a name, to number their labels.
 */
class BookmarkNames {
    static int blankEntryCounter;
}
