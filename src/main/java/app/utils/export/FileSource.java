/*
 * An import source backed by a file path. It opens a Reader over the file, reports the file's size
 * and gives a short display name. It converts to and from a map holding a type id and the path.
 * Equality and hashing use only the path.
 */
package app.utils.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.IoUtils;
import t3.utils.PlatformUtil;

public final class FileSource extends ImportSource {
    private static final String TYPE_ID = "FILE";

    private final Path path;

    private FileSource(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String getDisplayName() {
        // Paths with fewer than two elements, such as a root or a bare name, and null paths go to
        // IoUtils.pathName. Other paths give their last element, so /data/in.json shows as
        // in.json.
        if (path == null || path.getNameCount() < 2) {
            return IoUtils.pathName(path);
        }

        return path.getName(path.getNameCount() - 1).toString();
    }

    public static FileSource fromFile(final File file) {
        return new FileSource(file.toPath());
    }

    public static FileSource fromPath(Path path) {
        return new FileSource(path);
    }

    public static FileSource fromString(String path) {
        return fromPath(Paths.get(path));
    }

    @Override
    public Reader openReader() throws IOException {
        // On Windows the stream comes from NIO Files.newInputStream, elsewhere from
        // FileInputStream. Both go through the same IoUtils.newReader call.
        return PlatformUtil.isWindows()
                ? IoUtils.newReader(Files.newInputStream(path, StandardOpenOption.READ), false)
                : IoUtils.newReader(new FileInputStream(path.toFile()), false);
    }

    @Override
    public long getSize() {
        // File.length returns 0 for a file that does not exist, so this does not fail on a missing
        // file.
        return path.toFile().length();
    }

    static String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getType() {
        return getTypeId();
    }

    /**
     * These keys must match what fromMap reads back.
     */
    @Override
    public Map toMap() {
        final Map result = new HashMap();
        // fromMap reads only "path"; "typeId" records which source type wrote the map.
        result.put("typeId", getTypeId());
        result.put("path", getPath().toString());
        return result;
    }

    public static FileSource fromMap(Map m) {
        // Any failure, such as a missing "path" that makes Paths.get throw, gives null instead of
        // an exception.
        try {
            Path path = Paths.get((String) m.get("path"));
            return new FileSource(path);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public String toString() {
        return path.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileSource that = (FileSource) o;
        // Paths are compared as given, so two different spellings of the same file are not equal.
        return Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
