package t3.eldanex.gui.index;

/**
 * Types of actions one might perform on an index
 */
public enum IndexAction {
    /**
     * Order here is what values() and ordinal() report.
     */
    ADD, HIDE_UN_HIDE, HIDE, UNHIDE, DROP, DROP_AND_RECREATE, PASTE
}
