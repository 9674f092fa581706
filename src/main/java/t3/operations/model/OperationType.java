package t3.operations.model;

/**
 * The tools that the main window opens in a tab for a collection.
 */
public enum OperationType {
    RESCHEMA
}
