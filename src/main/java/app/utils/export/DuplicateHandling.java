/*
 * Options for what to do when an imported or copied document's _id is already in the target, plus
 * options that clear or drop the target first. Each has display text.
 */
package app.utils.export;

public enum DuplicateHandling {
    INSERT_WITH_NEW_ID_ON_CLASH("Insert with new _id if _id exists"),
    OVERWRITE_EXISTING("Overwrite documents with same _id"),
    SKIP("Skip documents with existing _id"),
    ALWAYS_INSERT_WITH_NEW_ID("Always insert with new _id"),
    DROP_EXISTING_COLLECTION("Drop collection first if it already exists"),
    CLEAR_EXISTING_COLLECTION("Clear collection first if it already exists"),
    ABORT("Abort if _id already exists");

    private final String longDescription;

    DuplicateHandling(String longDescription) {
        this.longDescription = longDescription;
    }

    public String toLongDescription() {
        return this.longDescription;
    }

    /**
     * Returning the long text lets widgets that call toString show it directly.
     */
    @Override
    public String toString() {
        return this.toLongDescription();
    }
}
