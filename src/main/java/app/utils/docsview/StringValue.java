/*
 * Immutable string wrapper; isEmpty needs a non-null value.
 */
package app.utils.docsview;

public record StringValue(String value) {

    public boolean isEmpty() {
        return value.isEmpty();
    }

}
