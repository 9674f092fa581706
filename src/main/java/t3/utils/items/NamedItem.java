package t3.utils.items;

/**
 * An item with a name.
 */
public interface NamedItem {

    String getName();
}
