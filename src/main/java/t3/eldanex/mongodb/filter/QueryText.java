package t3.eldanex.mongodb.filter;

import java.util.regex.Pattern;

/**
 * The text of a filter in shell syntax.
 */
final class QueryText {

    private static final Pattern PLAIN_PATH = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[\\w$]+)*");

    private QueryText() {
    }

    /** A field path as a key: bare when it is made of names, else quoted (the text is escaped already). */
    static String quoteFieldName(String path) {
        return PLAIN_PATH.matcher(path).matches() ? path : '"' + path + '"';
    }
}
