/*
 * Writes one CSV file per source through TextFileWriter: begin opens the file and writes the
 * header, and write adds one row per document. Each column reads the value at a dotted path chosen
 * in the wizard. CsvCell turns each value into text and quotes it when needed.
 */
package t3.utils.export.writers;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import app.utils.export.ExportValue;
import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;

/**
 * CSV with a header row of the chosen field paths; objects and arrays go into a cell as JSON.
 */
public class CsvExportWriter extends TextFileWriter {
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    public CsvExportWriter(ExportFormat options) {
        super(options);
    }

    @Override
    public void begin(ExportSource source) throws IOException {
        super.begin(source);
        // The header cells are the field paths themselves, cast to Object to fit row's parameter.
        out.write(row(options.fields.stream().map(f -> (Object) f).toList()));
    }

    @Override
    public void write(Document document) throws IOException {
        // The columns follow the order of options.fields, the same order as the header.
        out.write(row(options.fields.stream().map(f -> valueAt(document, f)).toList()));
    }

    static String row(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // A comma goes before every cell but the first, and each row ends with a newline.
            sb.append(sb.isEmpty() ? "" : ",");
            new CsvCell(value).appendTo(sb);
        }
        return sb.append('\n').toString();
    }

    /**
     * The value at a dotted path, null where the path ends early.
     */
    static Object valueAt(Document document, String path) {
        Object value = document;
        for (String name : path.split("\\.")) {
            // Once a step reaches a non-document the value stays null; "a.b" on {a:5} gives null,
            // which becomes an empty cell.
            value = value instanceof Document ? ((Document) value).get(name) : null;
        }
        return value;
    }

    /**
     * A cell, quoted when it holds a comma, a quote or a line break.
     */
    static class CsvCell extends ExportValue {

        CsvCell(Object value) {
            // Dates become ISO instants, ObjectIds become hex strings, documents and lists become
            // relaxed JSON, null becomes empty, and anything else becomes String.valueOf.
            super(value instanceof Date ? ((Date) value).toInstant().toString()
                    : value instanceof ObjectId ? ((ObjectId) value).toHexString()
                    : value instanceof Document || value instanceof List ? json(value)
                    : String.valueOf(value == null ? "" : value));
        }

        private static String json(Object value) {
            String json = new Document("v", value).toJson(JSON, DOCUMENTS);
            // The value is wrapped as {"v": ...} and the first six characters and the closing
            // brace are cut; {"v": [1, 2]} gives [1, 2].
            return json.substring(6, json.length() - 1);
        }

        @Override
        public void appendTo(StringBuilder builder) {
            String text = (String) value;
            boolean quote = text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r");
            // Inner quotes are doubled inside the outer quotes: say "hi" becomes "say ""hi""".
            builder.append(quote ? '"' + text.replace("\"", "\"\"") + '"' : text);
        }
    }
}
