package app.utils.docsview;

/**
 * Told when the selection of a view changes.
 */
public interface ActionCallback {

    void onSelect();
}
