/*
 * Turns names into path segments that Windows accepts by replacing each reserved character with a
 * readable placeholder. On other platforms names are left unchanged, and toPath escapes every part
 * before joining them.
 */
package t3.eldanex.gui.index.model;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import t3.utils.PlatformUtil;

public class WindowsPathEscaper {

    // Replacements for characters that are not allowed in Windows file names
    private static final Map ESCAPE_MAP = new LinkedHashMap();

    static {
        // Insertion order fixes the order of replacement, and the placeholders contain none of the
        // reserved characters, so later passes never alter earlier output.
        ESCAPE_MAP.put("\\", "_3t_backslash_");
        ESCAPE_MAP.put("/", "_3t_slash_");
        ESCAPE_MAP.put(":", "_3t_colon_");
        ESCAPE_MAP.put("*", "_3t_asterisk_");
        ESCAPE_MAP.put("?", "_3t_question_");
        ESCAPE_MAP.put("\"", "_3t_quote_");
        ESCAPE_MAP.put("<", "_3t_lt_");
        ESCAPE_MAP.put(">", "_3t_gt_");
        ESCAPE_MAP.put("|", "_3t_pipe_");
    }

    /**
     * True only when every value is non-null, non-empty and not only whitespace; with no arguments
     * it returns true.
     */
    public static boolean allNotBlank(String ...values) {
        return Arrays.stream(values).allMatch(StringUtils::isNotBlank);
    }

    public static Path toPath(String firstPart, String... moreParts) {
        // Each part is escaped on its own, so on Windows a slash inside one part becomes
        // _3t_slash_ instead of a separator.
        return Path.of(escapeWindowsName(firstPart), Arrays.stream(moreParts).map(WindowsPathEscaper::escapeWindowsName).toArray(String[]::new));
    }

    public static String escapeWindowsName(final String filename) {
        if (!PlatformUtil.isWindows()) {
            return filename;
        }

        String escapedFilename = filename;

        for (final Object entry : ESCAPE_MAP.entrySet()) {
            // For example, "a:b?" becomes "a_3t_colon_b_3t_question_".
            escapedFilename = escapedFilename.replace((CharSequence)((Map.Entry)entry).getKey(), (CharSequence)((Map.Entry)entry).getValue());
        }

        return escapedFilename;
    }
}
