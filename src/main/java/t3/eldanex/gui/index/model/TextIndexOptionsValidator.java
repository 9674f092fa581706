/*
 * Checks the text-index options of an index definition and returns the first error message found,
 * or an empty Optional. textIndexVersion must be the Integer 1, 2 or 3, and default_language must
 * be a String naming a Language code. language_override must be a String, and weights must be a
 * nested document whose values are Integers from 1 to 99999.
 */
package t3.eldanex.gui.index.model;

import java.util.Optional;

import app.utils.document.ArrayField;
import app.utils.document.DocumentNode;

public class TextIndexOptionsValidator {

    public static final String TEXT_INDEX_VERSION_KEY = "textIndexVersion";
    public static final String DEFAULT_LANGUAGE_KEY = "default_language";
    public static final String LANGUAGE_OVERRIDE_KEY = "language_override";
    public static final String WEIGHTS_KEY = "weights";
    public static final String ENGLISH_KEY = "english";


    private TextIndexOptionsValidator() {

    }


    /**
     * Checks run in the order version, default language, override, weights; absent keys pass, and
     * null options yield an empty Optional.
     */
    public static Optional validateTextOptions(ArrayField options) {
        if (options == null) {
            return Optional.empty();
        }

        final DocumentNode textIndexVersionField = options.getChild(TEXT_INDEX_VERSION_KEY);
        if (textIndexVersionField != null) {
            final Object textIndexVersion = textIndexVersionField.getValue();
            // A Long or Double version, e.g. 2.0, fails even when its number is one of the allowed
            // values.
            if (!(textIndexVersion instanceof Integer) || ((Integer)textIndexVersion != 1 && (Integer)textIndexVersion != 2 && (Integer)textIndexVersion != 3)) {
                return Optional.of(textIndexVersionErrorMessage());
            }
        }

        final DocumentNode defaultLanguageField = options.getChild(DEFAULT_LANGUAGE_KEY);
        if (defaultLanguageField != null) {
            final Object defaultLanguage = defaultLanguageField.getValue();
            if (!(defaultLanguage instanceof String)) {
                return Optional.of(Language.getDefaultLanguageErrorMessage());
            }

            // Matching is on constant names, so "en" passes, but "English" is reported with the
            // same message as a value that is not a String.
            if (!Language.isTextLanguage((String)defaultLanguage)) {
                return Optional.of(Language.getDefaultLanguageErrorMessage());
            }
        }

        final DocumentNode languageOverride = options.getChild(LANGUAGE_OVERRIDE_KEY);
        if (languageOverride != null && !(languageOverride.getValue() instanceof String)) {
            return Optional.of(languageOverrideErrorMessage());
        }

        final DocumentNode weightField = options.getChild(WEIGHTS_KEY);
        // A missing weights key passes, and so does an empty weights document; anything present
        // that is not an ArrayField fails.
        if (!(weightField instanceof ArrayField)) {
            if (weightField != null) {
                return Optional.of(weightsErrorMessage());
            }
        } else {
            for (final DocumentNode weightNode : ((ArrayField)weightField).children()) {
                if (weightNode.getValue() instanceof Integer) {
                    final int weightNumber = (int)weightNode.getValue();
                    // Bounds are inclusive: 1 and 99999 pass, 0 or 100000 fail, and a value that
                    // is not an Integer, such as 2.5, fails in the else branch.
                    if (weightNumber < 1 || weightNumber > 99999) {
                        return Optional.of(weightsErrorMessage());
                    }
                } else {
                    return Optional.of(weightsErrorMessage());
                }
            }
        }

        return Optional.empty();
    }

    static String textIndexVersionErrorMessage() {
        return "The text index version provided is not valid. Expected integer values of '1', '2', or '3'.";
    }

    static String languageOverrideErrorMessage() {
        return String.format("Value of \"%s\" must be String.", LANGUAGE_OVERRIDE_KEY);
    }

    static String weightsErrorMessage() {
        return String.format("Value of \"%s\" must be Document. The weight values must be integer ranging from 1 to 99,999 and denotes the significance of the field relative to the other indexed fields in terms of the score.", WEIGHTS_KEY);
    }

}
