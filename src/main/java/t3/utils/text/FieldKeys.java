package t3.utils.text;

import java.util.Set;

/**
 * Values of a query that name a known key, such as a hashtag of the settings.
 */
public final class FieldKeys {

    private FieldKeys() {
    }

    /** The text with each quoted known key written bare, as a query names it. */
    public static String resolve(String text, Set<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                text = text.replace('"' + key + '"', key);
            }
        }
        return text;
    }
}
