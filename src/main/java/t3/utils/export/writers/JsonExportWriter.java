/*
 * Writes one JSON text file per source in the variant the format names. The multi-line variants
 * wrap a source's documents in an array with commas between them, and the other variants write one
 * document per line. begin resets the first-document flag and opens the array, write adds
 * separators and the formatted document, and end closes the array before TextFileWriter closes the
 * file.
 */
package t3.utils.export.writers;

import java.io.IOException;
import java.time.Instant;
import java.util.Base64;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.format.FormatterFactory;
import t3.utils.text.TextRenderer;

/**
 * The JSON variants: single-line ones write a document per line, multi-line ones a JSON array.
 */
public class JsonExportWriter extends TextFileWriter {
    /**
     * Pure JSON writes BSON-specific types as plain values: ObjectIds, dates, binaries and
     * patterns become strings; 64-bit numbers, decimals and timestamps become numbers.
     */
    private static final JsonWriterSettings PURE = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true)
            .objectIdConverter((v, w) -> w.writeString(v.toHexString()))
            .dateTimeConverter((v, w) -> w.writeString(Instant.ofEpochMilli(v).toString()))
            .int64Converter((v, w) -> w.writeNumber(v.toString()))
            .decimal128Converter((v, w) -> w.writeNumber(v.toString()))
            .binaryConverter((v, w) -> w.writeString(Base64.getEncoder().encodeToString(v.getData())))
            .timestampConverter((v, w) -> w.writeNumber(Long.toString(v.getValue())))
            .regularExpressionConverter((v, w) -> w.writeString(v.getPattern()))
            .build();

    private final boolean multiline;
    private boolean first;

    public JsonExportWriter(ExportFormat options) {
        super(options);
        // These four variants, the two shell ones and the two multi-line ones, are written as a
        // JSON array.
        multiline = switch (options.format) {
            case JSON_MONGOSH, JSON_MONGO_SHELL, JSON_SIMPLE_MULTILINE, JSON_PURE_MULTILINE -> true;
            default -> false;
        };
    }

    @Override
    public void begin(ExportSource source) throws IOException {
        super.begin(source);
        // The flag is reset per source, because every source gets its own file and array.
        first = true;
        out.write(multiline ? "[\n" : "");
    }

    @Override
    public void write(Document document) throws IOException {
        // A comma goes before every element but the first, so the array holds no trailing comma.
        out.write(multiline && !first ? ",\n" : "");
        out.write(format(document));
        out.write(multiline ? "" : "\n");
        first = false;
    }

    @Override
    public void end() throws IOException {
        // Closes the array; an empty source gives the array "[" followed by "]".
        out.write(multiline ? "\n]\n" : "");
        super.end();
    }

    @SuppressWarnings("deprecation")
    String format(Document document) {
        return switch (options.format) {
            case JSON_MONGO_SHELL_SINGLELINE -> new TextRenderer().format((Object) document);
            case JSON_MONGO_SHELL -> new TextRenderer(FormatterFactory.createIndent()).format((Object) document);
            case JSON_MONGOSH -> document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).indent(true).build(), DOCUMENTS);
            case JSON_MONGOEXPORT_STRICT -> document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.STRICT).build(), DOCUMENTS);
            case JSON_SIMPLE_MULTILINE -> document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build(), DOCUMENTS);
            case JSON_PURE_MULTILINE -> document.toJson(PURE, DOCUMENTS);
            // The single-line formats without a case of their own, the default included, get
            // compact relaxed JSON.
            default -> document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build(), DOCUMENTS);
        };
    }
}
