package t3.utils;

import java.util.regex.Pattern;

/**
 * The Java pattern flags of the regex option letters MongoDB knows.
 */
public final class RegexFlags {

    private RegexFlags() {
    }

    /**
     * @return the flag for i, m, s, x or u, or 0 for any other letter
     */
    public static int flagOf(char option) {
        switch (option) {
            case 'i': return Pattern.CASE_INSENSITIVE;
            case 'm': return Pattern.MULTILINE;
            case 's': return Pattern.DOTALL;
            case 'x': return Pattern.COMMENTS;
            case 'u': return Pattern.UNICODE_CASE;
            default: return 0;
        }
    }
}
