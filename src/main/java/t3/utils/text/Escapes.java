package t3.utils.text;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text for a markup language.
 */
public enum Escapes {
    HTML,
    /** A table column's header: ampersands doubled, so none becomes a mnemonic. */
    HEADER_TEXT {
        @Override
        public String escape(String text) {
            return text.replace("&", "&&");
        }
    };

    @SuppressWarnings("deprecation")
    public String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
