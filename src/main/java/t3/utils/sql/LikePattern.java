package t3.utils.sql;

import java.util.regex.Pattern;

/**
 * A LIKE pattern: the multi wildcard matches any run of characters, the single wildcard any one
 * character, and the escape character makes the next character plain.
 */
public class LikePattern extends ValueNode {
    private final Character escape;
    private final boolean caseInsensitive;
    protected char multiWildcard = '%';
    protected char singleWildcard = '_';

    public LikePattern(String pattern, Character escape, boolean caseInsensitive) {
        super(pattern);
        this.escape = escape;
        this.caseInsensitive = caseInsensitive;
    }

    public String toRegex() {
        String pattern = (String) getValue();
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (escape != null && c == escape && i + 1 < pattern.length()) {
                c = pattern.charAt(++i);
            } else if (c == multiWildcard) {
                regex.append(".*");
                continue;
            } else if (c == singleWildcard) {
                regex.append('.');
                continue;
            }
            // a backslash before any other than a letter or digit stands for the character itself
            regex.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
        }
        return regex.append('$').toString();
    }

    public Pattern toPattern() {
        return Pattern.compile(toRegex(), caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (PATTERN)", getValue());
    }
}
