/*
 * Names the kinds of bookmark, each with the key its content is stored under.
 */
package t3.model;

/**
 * The kinds of bookmarks.
 */
public enum BookmarkType implements ItemType {
    SQL_QUERY("sqlQuery");

    private final String specificTypeString;

    BookmarkType(String specificTypeString) {
        this.specificTypeString = specificTypeString;
    }

    @Override
    public String getSpecificTypeString() {
        return specificTypeString;
    }
}
