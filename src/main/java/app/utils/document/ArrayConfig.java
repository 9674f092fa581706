/*
 * Array-handling settings, defaulting to SQUASH mode with sub-elements included.
 */
package app.utils.document;

public interface ArrayConfig {
    default ArrayMode getArrayMode() {
        return ArrayMode.SQUASH;
    }

    default boolean getIncludeSubs() {
        return true;
    }
}
