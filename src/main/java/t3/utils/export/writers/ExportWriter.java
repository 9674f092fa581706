package t3.utils.export.writers;

import java.io.Closeable;
import java.io.IOException;

import org.bson.Document;

import t3.utils.export.source.ExportSource;

/**
 * Writes exported documents in one format: begin, the source's documents, end, for each source,
 * then close.
 */
public abstract class ExportWriter implements Closeable {

    public abstract void begin(ExportSource source) throws IOException;

    public abstract void write(Document document) throws IOException;

    /**
     * Ends the source begun last.
     */
    public abstract void end() throws IOException;

    @Override
    public void close() throws IOException {
    }
}
