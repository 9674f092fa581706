package t3.utils.action;

/**
 * What an action works on: all of its input, or the selected part.
 */
public enum TargetType {
    ALL, SELECTION
}
