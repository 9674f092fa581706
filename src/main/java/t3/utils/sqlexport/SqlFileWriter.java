/*
 * Carries out SqlWriter's steps as text in a file. open creates the file, or truncates an existing
 * one, for UTF-8 writing. Each statement is written followed by a semicolon and a newline. An
 * insert renders every value as a literal through SqlValue.toLiteral and writes the result as one
 * statement. commit only flushes the buffer, and close, which SqlWriter calls in its finally
 * block, closes the file.
 */
package t3.utils.sqlexport;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import t3.sqlnosql.tosql.SqlValue;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.mongomappings.CollectionMapping;

/**
 * Writes the export as a .sql file (PostgreSQL): the CREATE TABLE statements, then an INSERT
 * statement for each row, the values written as literals.
 */
public class SqlFileWriter extends SqlWriter {
    private final Path file;
    private Writer out;

    public SqlFileWriter(Iterable<Document> documents, long total, CollectionMapping mapping, Path file, boolean dropTables) {
        super(documents, total, mapping, dropTables);
        this.file = file;
    }

    public SqlFileWriter(MongoCollection<Document> collection, CollectionMapping mapping, Path file, boolean dropTables) {
        // Reads every document of the collection. The estimated count is used only for the
        // progress figure.
        this(collection.find(), collection.estimatedDocumentCount(), mapping, file, dropTables);
    }

    @Override
    public String getName() {
        // Shows only the file's name, without its folder.
        return "SQL export of " + mapping.getColumn().getName() + " to " + file.getFileName();
    }

    @Override
    protected void open() throws Exception {
        out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
    }

    @Override
    protected void execute(String statement) throws Exception {
        // The file has no other statement boundary, so each statement gets its terminator here.
        out.write(statement + ";\n");
    }

    @Override
    protected void insert(SqlTable table, List<SqlValue> values) throws Exception {
        execute(insertStatement(table, values.stream().map(SqlValue::toLiteral).toList()));
    }

    @Override
    protected void commit() throws Exception {
        out.flush();
    }

    @Override
    protected void close() throws Exception {
        out.close();
    }
}
