package app.utils.docsview;

/**
 * A named entry of a settings cache and the state it holds.
 */
class Node {

    private final String name;

    private Object value;

    Node(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
    }
}
