package t3.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Small file helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * The last element of the path, the whole path when it has none (a root), "" for null.
     */
    public static String pathName(Path path) {
        if (path == null) {
            return "";
        }
        return path.getFileName() != null ? path.getFileName().toString() : path.toString();
    }

    /**
     * A buffered UTF-8 reader that skips a byte order mark. Strict readers fail on malformed
     * input, the others replace it.
     */
    public static Reader newReader(InputStream in, boolean strict) throws IOException {
        CodingErrorAction action = strict ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
        return new BufferedReader(new InputStreamReader(BOMInputStream.builder().setInputStream(in).get(),
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(action).onUnmappableCharacter(action)));
    }
}
