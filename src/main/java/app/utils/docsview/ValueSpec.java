package app.utils.docsview;

/**
 * The preset of a field change: the value offered and the array sizes to keep (0 for none).
 */
record ValueSpec(String getValue, int getMinSize, int getMaxSize) {

    /** An empty array, without size limits. */
    static ValueSpec defaultSpec() {
        return new ValueSpec("[ ]", 0, 0);
    }
}
