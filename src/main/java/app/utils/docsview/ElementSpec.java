package app.utils.docsview;

/**
 * What a field becomes: its value in shell syntax (null for null) and the array sizes to keep.
 */
record ElementSpec(String getValue, int getMinSize, int getMaxSize) {
}
