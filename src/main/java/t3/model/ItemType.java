package t3.model;

/**
 * The kind of a kept item; its specific type string is the key its content is stored under.
 */
public interface ItemType {

    String getSpecificTypeString();
}
