package t3.utils;

/**
 * A yes/no that may also be unset.
 */
public enum Tristate {
    TRUE, FALSE, UNSET;

    /**
     * Null gives UNSET.
     */
    public static Tristate fromBoolean(Boolean value) {
        return value == null ? UNSET : value ? TRUE : FALSE;
    }
}
