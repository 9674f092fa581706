/*
 * Lists the index key types the editor offers, each pairing the label shown to users with the
 * value stored in the keys document. fromValue and fromDescription map stored values and labels
 * back to constants. isAvailableInCurrentVersion drops types the connected server version lacks,
 * and both the value lookup and the error text that lists valid choices apply this filter.
 */
package t3.eldanex.gui.index.model;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.utils.document.FieldType;
import t3.utils.connman.version.ServerVersion;

public enum IndexType {

    ASCENDING("1 (asc)", 1),
    DESCENDING("-1 (desc)", -1),
    HASHED("hashed", "hashed"),
    TEXT("text", "text"),
    SPHERE_2D("2dsphere", "2dsphere"),
    D2("2d", "2d"),
    GEOHAYSTACK("geoHaystack", "geoHaystack", ServerVersion.of(4, 9, 0));

    private final String description;
    private final Object value;
    /**
     * When set, the type is offered only to servers before this version; null means it is offered
     * to every version.
     */
    private final ServerVersion availableBeforeOfVersion;

    IndexType(final String description, final Object value, ServerVersion availableBeforeOfVersion) {
        this.description = description;
        this.value = value;
        this.availableBeforeOfVersion = availableBeforeOfVersion;
    }

    IndexType(final String description, final Object value) {
        this(description, value, null);
    }

    public String getDescription() {
        return this.description;
    }

    public Object getValue() {
        return this.value;
    }

    public static IndexType fromValue(final Object value, ServerVersion serverVersion) {
        Object correctedValue = value;

        if (value instanceof Number) {
            final Number numberValue = (Number)value;
            // Numbers must be whole: 1.5 gives null, while 1.0 or a Long -1 become Integer 1 or
            // -1, so they can equal the Integer values of ASCENDING or DESCENDING.
            if (numberValue.doubleValue() % 1.0 != 0.0) {
                return null;
            }
            correctedValue = numberValue.intValue();
        }

        for (final IndexType indexType : IndexType.values()) {
            // Strings must match exactly, so "Hashed" finds nothing; otherwise the first supported
            // match in declaration order is returned.
            if (indexType.getValue().equals(correctedValue) && indexType.isAvailableInCurrentVersion(serverVersion)) {
                return indexType;
            }

        }

        return null;
    }

    public static IndexType fromDescription(final String description) {
        for (final IndexType indexType : IndexType.values()) {
            if (indexType.getDescription().equals(description)) {
                return indexType;
            }
        }

        return null;
    }

    public boolean isAvailableInCurrentVersion(ServerVersion serverVersion) {
        // With no version every type is unavailable, so fromValue returns null and the filtered
        // lists come out empty.
        if (serverVersion == null) {
            Logger.error("Unexpected error: mongo server version is null. No indexTypes are generated");
            return false;
        }
        if (this.availableBeforeOfVersion == null) {
            return true;
        } else {
            return serverVersion.isBefore(this.availableBeforeOfVersion);
        }
    }

    public static String invalidIndexTypeError(String fieldName, ServerVersion serverVersion) {
        StringBuilder builder = new StringBuilder(String.format("Field \"%s\" contains invalid index type.%n%nPlease choose a valid value from the following:%n%n", fieldName));

        for (IndexType indexType : Arrays.stream(IndexType.values())
                .filter(v -> v.isAvailableInCurrentVersion(serverVersion))
                .collect(Collectors.toList())) {
            // Each line reads like "1 for using 1 (asc)".
            builder.append(indexType.getValue()).append(" for using ").append(indexType.getDescription()).append(System.lineSeparator());
        }
        return builder.toString();
    }

    public FieldType toFieldType() {
        // The Integer-valued types, ascending and descending, map to NUMBER_INT, and the
        // string-valued rest map to STRING.
        return this.getValue() instanceof Integer ? FieldType.NUMBER_INT : FieldType.STRING;
    }
}
