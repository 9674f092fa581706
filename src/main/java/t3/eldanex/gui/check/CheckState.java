package t3.eldanex.gui.check;

/**
 * Whether an entry of a field tree is checked.
 */
public enum CheckState {
    CHECKED, UNCHECKED
}
