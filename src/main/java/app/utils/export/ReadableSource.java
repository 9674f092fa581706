/*
 * Something that can be opened as a character Reader and that reports a size.
 */
package app.utils.export;

import java.io.IOException;
import java.io.Reader;

public interface ReadableSource {
    Reader openReader() throws IOException;

    long getSize();
}
