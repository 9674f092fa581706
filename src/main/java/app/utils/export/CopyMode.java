/*
 * Lists the ways a copy can treat its target collection, each with a long text for display.
 */
package app.utils.export;

public enum CopyMode {
    APPEND("Append to existing target collection"),
    REPLACE_TARGET("Replace existing target collection"),
    CREATE_NEW_TARGET("Create new target collection");

    private final String longDescription;

    private CopyMode(final String longDescription) {
        this.longDescription = longDescription;
    }

    public String toLongDescription() {
        return longDescription;
    }
}
