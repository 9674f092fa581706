/*
 * The base of the text formats, giving each source its own UTF-8 file. Subclasses call super.begin
 * to open the writer before writing into out, and call super.end to close it. The protected
 * options also give the subclasses their format-specific settings.
 */
package t3.utils.export.writers;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bson.Document;
import org.bson.UuidRepresentation;
import org.bson.codecs.Encoder;
import org.bson.codecs.configuration.CodecRegistries;

import com.mongodb.MongoClientSettings;

import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.io.files.PathUtils;

/**
 * A text file per source.
 */
abstract class TextFileWriter extends ExportWriter {
    /** Writes documents as JSON with the driver's codecs, which know every type it reads, DBRef among them. */
    static final Encoder<Document> DOCUMENTS = CodecRegistries.withUuidRepresentation(MongoClientSettings.getDefaultCodecRegistry(),
            UuidRepresentation.STANDARD).get(Document.class);
    protected final ExportFormat options;
    /**
     * Open only between begin and end of one source; subclasses write all text through it.
     */
    protected Writer out;

    TextFileWriter(ExportFormat options) {
        this.options = options;
    }

    @Override
    public void begin(ExportSource source) throws IOException {
        // The path comes from the options' targetFile and passes through
        // PathUtils.prepareOutputPath before opening, which replaces any existing file.
        out = Files.newBufferedWriter(PathUtils.prepareOutputPath(options.targetFile(source)), StandardCharsets.UTF_8);
    }

    @Override
    public void end() throws IOException {
        // Closing here flushes the buffer, and every begin needs a matching end or the file stays
        // open.
        out.close();
    }
}
