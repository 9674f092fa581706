package t3.eldanex.gui.fields;

/**
 * How many documents are read to find the fields of a collection: a sample, or all.
 */
public enum ScanMode {
    QUICK, FULL
}
