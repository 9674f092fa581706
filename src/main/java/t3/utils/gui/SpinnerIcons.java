package t3.utils.gui;

/**
 * The busy indicators there are.
 */
public enum SpinnerIcons {
    Spinner16x16
}
