/*
 * Glob-style pattern that uses * and ? as wildcards. It is compiled to a regex with default flags,
 * which makes matching case-sensitive.
 */
package t3.utils.sql;

import java.util.regex.Pattern;

public class GlobPattern extends LikePattern {

    public GlobPattern(String val, Character escape) {
        super(val, escape, false);

        multiWildcard = '*';
        singleWildcard = '?';
    }

    @Override
    public Pattern toPattern() {
        return Pattern.compile(toRegex());
    }
}
