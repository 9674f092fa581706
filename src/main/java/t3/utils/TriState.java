package t3.utils;

/**
 * A yes or no that a control shows, such as whether a rule is included.
 */
public enum TriState {
    TRUE, FALSE;

    public boolean toBoolean() {
        return this == TRUE;
    }
}
