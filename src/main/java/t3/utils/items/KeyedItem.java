package t3.utils.items;

/**
 * An item with a key; items with equal keys belong together.
 */
public interface KeyedItem {

    Object getKey();
}
