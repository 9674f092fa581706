package app.eldanex.gui;

/**
 * The kind of object that a dialog creates in a database.
 */
public enum ObjectKind {
    COLLECTION("Collection");

    private final String label;

    ObjectKind(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
