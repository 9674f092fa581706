package t3.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.util.Pair;

/**
 * Small text helpers: ids, counts and plurals, sizes, truncation, regex escaping and line counts.
 */
public final class IdValidator {

    private static final Pattern ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private IdValidator() {
    }

    /**
     * True for a state id, the text form of a UUID.
     */
    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public static boolean isValid(String id) {
        return isValidId(id);
    }

    public static String pluralize(String noun, int count) {
        return pluralize(noun, count != 1);
    }

    public static String pluralize(String noun, boolean plural) {
        return plural ? noun + "s" : noun;
    }

    /**
     * "1 document", "3 documents".
     */
    public static String countPhrase(int count, String noun) {
        return count + " " + pluralize(noun, count);
    }

    public static <T> String join(Collection<T> items, Function<T, String> toText) {
        return items.stream().map(toText).collect(Collectors.joining(", "));
    }

    /**
     * Cuts the text to at most max characters, the last of them an ellipsis.
     */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    /**
     * Start (inclusive) and end (exclusive) of each occurrence of query in text, left to right
     * and not overlapping.
     */
    public static List<Pair<Integer, Integer>> findOccurrences(String text, String query) {
        List<Pair<Integer, Integer>> result = new ArrayList<>();
        if (query.isEmpty()) {
            return result;
        }
        for (int i = text.indexOf(query); i >= 0; i = text.indexOf(query, i + query.length())) {
            result.add(new Pair<>(i, i + query.length()));
        }
        return result;
    }

    /**
     * Escapes the characters that have a meaning in a regular expression, and the '/' that ends a
     * regex literal.
     */
    public static String escapeRegex(String text) {
        return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}/]", "\\\\$0");
    }

    /**
     * Turns the source of a JavaScript regex literal into a Java pattern: "\/" becomes "/", and a
     * '[' inside a character class is a literal, as JavaScript reads it.
     */
    public static String toJavaPattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        boolean inClass = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                char next = pattern.charAt(i + 1);
                if (next != '/') {
                    sb.append(c);
                }
                sb.append(next);
                i++;
            } else if (c == '[' && inClass) {
                sb.append("\\[");
            } else {
                if (c == '[') {
                    inClass = true;
                } else if (c == ']') {
                    inClass = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The line number, from 1, of offset to in text when counting from offset from.
     */
    public static int countLines(String text, int from, int to) {
        int lines = 1;
        for (int i = from; i < Math.min(to, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    public static String[] split(String text, String regex) {
        return text == null || text.isEmpty() ? new String[0] : text.split(regex);
    }

    /**
     * A count or weight: whole numbers without decimals, others with up to two.
     */
    public static String format(Double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return Long.toString(value.longValue());
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "");
    }

    public static String formatDouble(Double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    public static String formatSize(Number size) {
        return size == null ? "" : FileUtils.byteCountToDisplaySize(size.longValue());
    }
}
