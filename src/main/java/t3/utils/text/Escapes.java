package t3.utils.text;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text for a markup language.
 */
public enum Escapes {
    HTML;

    @SuppressWarnings("deprecation")
    public String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
