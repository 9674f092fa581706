/*
 * Pairs a DataNode with a display label and a selected flag; all three are set once in the
 * constructor and have getters but no setters.
 */
package t3.eldanex.gui.index;

public class SelectionEntry {
    DataNode element;
    String label;
    boolean selected;
    public SelectionEntry(DataNode element, String label, boolean selected) {
        super();
        this.element = element;
        this.label = label;
        this.selected = selected;
    }
    public DataNode getElement() {
        return element;
    }
    public String getLabel() {
        return label;
    }
    public boolean isSelected() {
        return selected;
    }
}
