/*
 * Record wrapping one string value, with value-based equals and hashCode.
 */
package app.utils.docsview;

public record StringHolder(String value) {
}
