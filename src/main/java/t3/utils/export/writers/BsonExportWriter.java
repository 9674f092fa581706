/*
 * Writes documents as raw BSON through the driver's default Document codec, either as one .bson
 * file per source or as a single archive stream. The caller's begin, write, end sequence per
 * source decides the files. In folder mode begin opens the source's file and end closes it. In
 * archive mode the stream is opened by the first begin and stays open until close.
 */
package t3.utils.export.writers;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import com.mongodb.MongoClientSettings;

import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.io.files.PathUtils;

/**
 * BSON as the dump tools write it: a folder with a .bson file of documents per collection, or one
 * archive file. In the archive each collection is a header document {db, collection}, its
 * documents, and a length of 0 after the last.
 */
public class BsonExportWriter extends ExportWriter {
    /**
     * The default registry's codec encodes a Document to BSON bytes, and each document's bytes
     * start with its own length.
     */
    private static final Codec<Document> CODEC = MongoClientSettings.getDefaultCodecRegistry().get(Document.class);

    private final ExportFormat options;
    private final boolean archive;
    private OutputStream out;

    public BsonExportWriter(ExportFormat options) {
        this.options = options;
        this.archive = options.format == app.utils.export.ExportFormat.BSON_ARCHIVE;
    }

    @Override
    public void begin(ExportSource source) throws IOException {
        if (!archive) {
            // Each source's file is opened here and closed in end, so begin and end must
            // alternate.
            out = open(options.targetFile(source));
        } else {
            // Only the first begin opens the archive, so its file name comes from the first
            // source; later sources append to the same stream.
            out = out != null ? out : open(options.targetFile(source));
            write(new Document("db", source.getDatabaseName()).append("collection", source.getCollectionName()));
        }
    }

    private static OutputStream open(Path file) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(PathUtils.prepareOutputPath(file)));
    }

    @Override
    public void write(Document document) throws IOException {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        // A fresh buffer per document holds that document's encoded bytes until they are piped
        // into the stream.
        CODEC.encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
        buffer.pipe(out);
    }

    @Override
    public void end() throws IOException {
        if (archive) {
            // Four zero bytes are a length of 0, which ends the collection's documents.
            out.write(new byte[4]);
        } else {
            out.close();
        }
    }

    @Override
    public void close() throws IOException {
        // out is null when no source was begun, and then there is nothing to close.
        if (archive && out != null) {
            out.close();
        }
    }
}
