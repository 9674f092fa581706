package t3.utils.text;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes text for a markup language, or a field path for the query builder's field box.
 */
public enum Escapes {
    HTML,
    /** Backslashes, quotes, line breaks and tabs escaped as in a shell string. */
    FIELD_PATH {
        @Override
        public String escape(String text) {
            return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t");
        }
    },
    /** Backslashes and braces escaped, so they stay text in an RTF document. */
    RTF {
        @Override
        public String escape(String text) {
            return text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
        }
    },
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
