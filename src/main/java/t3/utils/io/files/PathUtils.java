package t3.utils.io.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for the files the program writes.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Creates the folders above the output file and gives the file back.
     */
    public static Path prepareOutputPath(Path path) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
