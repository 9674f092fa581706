package t3.eldanex.gui.index;

/**
 * A simple class pairing a node with its name.
 */
public class IndexTarget {
    /**
     * Both values are set once at construction and never null-checked.
     */
    private final DataNode target;
    private final String name;

    public IndexTarget(DataNode target, String name) {
        this.target = target;
        this.name = name;
    }

    public DataNode getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }
}
