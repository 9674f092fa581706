/*
 * Validates the general parts of an index definition. In the keys document, each child value must
 * name an IndexType that the server version supports. In the shared options, unique, sparse,
 * hidden and background must be Booleans, and expireAfterSeconds must be a non-negative number.
 * Both methods stop at the first problem and return its message in an Optional, or return an empty
 * Optional when nothing is wrong.
 */
package t3.eldanex.gui.index.model;

import java.util.Optional;

import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;
import t3.utils.connman.version.ServerVersion;

public class IndexOptionsValidator {

    public static final String UNIQUE_KEY = "unique";
    public static final String SPARSE_KEY = "sparse";
    public static final String HIDDEN_KEY = "hidden";
    public static final String EXPIRE_AFTER_SECONDS_KEY = "expireAfterSeconds";
    public static final String BACKGROUND_KEY = "background";

    private IndexOptionsValidator() {

    }

    public static Optional validateKeys(ArrayField keysField, ServerVersion serverVersion) {
        // A null or empty keys node is itself an error, unlike validateOptions, which accepts
        // null.
        if (keysField == null || keysField.isEmpty()) {
            return Optional.of(fieldsMissingMessage());
        }
        for (final DocumentNode node : keysField.children()) {
            // fromValue also rejects numbers that are not whole and types the version filter
            // excludes; e.g. 1.5, or geoHaystack on a server that is not before 4.9.0, reports
            // this field's name.
            if (IndexType.fromValue(node.getValue(), serverVersion) == null) {
                return Optional.of(IndexType.invalidIndexTypeError(node.getName(), serverVersion));
            }
        }
        return Optional.empty();
    }

    static String fieldsMissingMessage() {
        return "Fields must be non-empty object field.";
    }

    /**
     * Checks unique, sparse, hidden, expireAfterSeconds and background in that order; absent keys
     * pass, and a null options node yields an empty Optional.
     */
    public static Optional validateOptions(ArrayField options) {
        if (options == null) {
            return Optional.empty();
        }

        final DocumentNode uniqueField = options.getChild(UNIQUE_KEY);
        if (uniqueField != null && !(uniqueField.getValue() instanceof Boolean)) {
            return Optional.of(uniqueErrorMessage());
        }

        final DocumentNode sparseField = options.getChild(SPARSE_KEY);
        if (sparseField != null && !(sparseField.getValue() instanceof Boolean)) {
            return Optional.of(sparseErrorMessage());
        }

        final DocumentNode hiddenField = options.getChild(HIDDEN_KEY);
        if (hiddenField != null && !(hiddenField.getValue() instanceof Boolean)) {
            return Optional.of(hiddenErrorMessage());
        }

        final DocumentNode expireAfterSecondsField = options.getChild(EXPIRE_AFTER_SECONDS_KEY);
        if (expireAfterSecondsField != null) {
            final Object expireAfterSeconds = expireAfterSecondsField.getValue();
            // Any Number subtype gets past this step, so Integer, Long and Double are all accepted
            // here.
            if (!(expireAfterSeconds instanceof Number)) {
                return Optional.of(expireAfterErrorMessage());
            }
            

            // Compares the truncated long value, so -5 fails, 3.7 becomes 3 and passes, and -0.5
            // becomes 0 and passes.
            if (((Number)expireAfterSeconds).longValue() < 0L) {
                return Optional.of(expireAfterErrorMessage());
            }
        }

        final DocumentNode backgroundField = options.getChild(BACKGROUND_KEY);
        if (backgroundField != null && !(backgroundField.getValue() instanceof Boolean)) {
            return Optional.of(backgroundErrorMessage());
        }

        return Optional.empty();
    }

    static String uniqueErrorMessage() {
        return booleanErrorMessage(UNIQUE_KEY);
    }

    static String sparseErrorMessage() {
        return booleanErrorMessage(SPARSE_KEY);
    }

    static String hiddenErrorMessage() {
        return booleanErrorMessage(HIDDEN_KEY);
    }

    public static String expireAfterErrorMessage() {
        return String.format("The input expire after (\"%s\") is invalid. Expected to get a non-negative Long value.", EXPIRE_AFTER_SECONDS_KEY);
    }


    static String backgroundErrorMessage() {
        return booleanErrorMessage(BACKGROUND_KEY);
    }

    private static String booleanErrorMessage(String key) {
        // For "sparse" this gives: Value of "sparse" must be Boolean.
        return String.format("Value of \"%s\" must be Boolean.", key);
    }
}
