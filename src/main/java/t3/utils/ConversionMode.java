package t3.utils;

/**
 * How values are converted when a document is written as text.
 */
public enum ConversionMode {
    /** Every value keeps its type, in shell syntax. */
    NONE
}
