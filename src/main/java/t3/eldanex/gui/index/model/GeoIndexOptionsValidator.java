/*
 * Checks the geo-specific options of an index definition, each held as a child of an ArrayField,
 * and reports the first problem as an error message. Absent keys pass. Present keys must hold the
 * exact Java type expected, and the sphere version must also be 1, 2 or 3. The message helpers
 * build their text from one shared type-error template.
 */
package t3.eldanex.gui.index.model;

import java.util.Optional;

import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;

public class GeoIndexOptionsValidator {

    public static final String MIN_KEY = "min";
    public static final String MAX_KEY = "max";
    public static final String BITS_KEY = "bits";
    public static final String SPHERE_INDEX_VERSION_KEY = "2dsphereIndexVersion";
    public static final String BUCKET_SIZE_KEY = "bucketSize";


    private GeoIndexOptionsValidator() {

    }


    /**
     * Checks run in a fixed order (min, max, bits, sphere version, bucket size) and the first
     * failure wins; a null options node yields an empty Optional.
     */
    public static Optional validateGeoOptions(ArrayField options) {
        if (options == null) {
            return Optional.empty();
        }
        final DocumentNode minField = options.getChild(MIN_KEY);
        // Only a Double passes, so a whole number stored as an Integer, e.g. min 0 rather than
        // 0.0, is reported.
        if (minField != null && !(minField.getValue() instanceof Double)) {
            return Optional.of(minErrorMessage());
        }

        final DocumentNode maxField = options.getChild(MAX_KEY);
        if (maxField != null && !(maxField.getValue() instanceof Double)) {
            return Optional.of(maxErrorMessage());
        }

        final DocumentNode bitsField = options.getChild(BITS_KEY);
        if (bitsField != null && !(bitsField.getValue() instanceof Integer)) {
            return Optional.of(bitsErrorMessage());
        }

        final DocumentNode sphereVersionField = options.getChild(SPHERE_INDEX_VERSION_KEY);
        if (sphereVersionField != null) {
            final Object sphereVersion = sphereVersionField.getValue();
            // Any value that is not an Integer fails before a cast is tried; e.g. 2 passes, while
            // 4 or 2.0 fails.
            if (!(sphereVersion instanceof Integer) || ((Integer)sphereVersion != 1 && (Integer)sphereVersion != 2 && (Integer)sphereVersion != 3)) {
                return Optional.of(sphereVersionErrorMessage());
            }
        }

        final DocumentNode bucketSizeKey = options.getChild(BUCKET_SIZE_KEY);
        if (bucketSizeKey != null && !(bucketSizeKey.getValue() instanceof Double)) {
            return Optional.of(bucketSizeErrorMessage());
        }

        return Optional.empty();
    }

    public static String bucketSizeErrorMessage() {
        return typeErrorMessage("bucket size", "double");
    }

    public static String bitsErrorMessage() {
        return typeErrorMessage("bit precision", "integer");
    }

    public static String maxErrorMessage() {
        return typeErrorMessage("upper bound (2D Max)", "double");
    }

    public static String minErrorMessage() {
        return typeErrorMessage("lower bound (2D Min)", "double");
    }

    static String sphereVersionErrorMessage() {
        return "The sphere version provided is not valid. Expected integer values of '1', '2', or '3'.";
    }

    private static String typeErrorMessage(String field, String type) {
        // For bits this gives "The bit precision provided is not valid. Expected integer value."
        return String.format("The %s provided is not valid. Expected %s value.", field, type);
    }

}
