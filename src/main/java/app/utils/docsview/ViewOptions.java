package app.utils.docsview;

/**
 * How a documents view's tree is made: whether the user may edit its fields in place.
 */
record ViewOptions(boolean editable) {
}
