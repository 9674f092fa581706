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

    /** The flags of all the option letters, such as "im". */
    public static int toFlags(String options) {
        return options.chars().map(c -> flagOf((char) c)).reduce(0, (a, b) -> a | b);
    }
}
