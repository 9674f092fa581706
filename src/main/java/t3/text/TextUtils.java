/*
 * Helpers for message text: describe names an object's class and value, isEmpty treats null as
 * empty, and truncate hands over to IdValidator.truncate.
 */
package t3.text;

import t3.utils.IdValidator;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * The object's class and text, for messages.
     */
    public static String describe(Object object) {
        // For example, the Integer 5 gives "Integer 5".
        return object == null ? "null" : object.getClass().getSimpleName() + " " + object;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String truncate(String text, int max) {
        // The result has at most max characters, the last being an ellipsis when text was cut.
        return IdValidator.truncate(text, max);
    }
}
