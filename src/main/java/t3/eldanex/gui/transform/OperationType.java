/*
 * Lists the kinds of operation; each constant carries a readable label and is written to maps by
 * name.
 */
package t3.eldanex.gui.transform;

public enum OperationType {
    ADD("Add"),
    CHANGE_TYPE("Change type"),
    INSERT_RELATIONSHIP("Insert relationship"),
    EXTRACT_ARRAY("Extract array"),
    UNWIND("Unwind");

    public final String description;

    OperationType(String description) {
        this.description = description;
    }
}
