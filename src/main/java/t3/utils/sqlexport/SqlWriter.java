package t3.utils.sqlexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;

import app.eldanex.gui.TaskRunner;
import t3.sqlnosql.tosql.SqlNullValue;
import t3.sqlnosql.tosql.SqlValue;
import t3.utils.bson.DocumentConverter;
import t3.utils.operations.OperationItem;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlContext;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * Exports documents to SQL tables as a mapping says, as a background task: binds the mapping,
 * creates its tables (dropping them first, or only where they are missing), and writes the rows of
 * each document. Warnings go to the operation's status log.
 */
public abstract class SqlWriter implements TaskRunner.Task {
    private final Iterable<Document> documents;
    private final long total;
    protected final CollectionMapping mapping;
    private final boolean dropTables;

    /**
     * @param total the number of documents, for the progress; 0 when not known
     */
    protected SqlWriter(Iterable<Document> documents, long total, CollectionMapping mapping, boolean dropTables) {
        this.documents = documents;
        this.total = total;
        this.mapping = mapping;
        this.dropTables = dropTables;
    }

    @Override
    public void run(OperationItem operation) throws Exception {
        SqlContext context = mapping.bind();
        SqlRecordSession session = new SqlRecordSession(operation::log);
        long done = 0;
        open();
        try {
            for (SqlTable table : context.getTables()) {
                if (dropTables) {
                    execute("DROP TABLE IF EXISTS " + quote(table.getName()));
                }
                execute("CREATE TABLE " + (dropTables ? "" : "IF NOT EXISTS ") + quote(table.getName()) + " ("
                        + table.getColumns().stream().map(c -> quote(c.name()) + " " + c.getSqlType().getSqlName()).collect(Collectors.joining(", ")) + ")");
            }
            for (Document document : documents) {
                if (operation.isCancelled()) {
                    return;
                }
                for (Map<SqlColumn, SqlValue> row : mapping.processSession(session, DocumentConverter.fromDocument(document)).getRows()) {
                    SqlTable table = row.keySet().iterator().next().table();
                    List<SqlValue> values = new ArrayList<>();
                    table.getColumns().forEach(c -> values.add(row.getOrDefault(c, new SqlNullValue(c.getSqlType()))));
                    insert(table, values);
                }
                operation.setProgress(total > 0 ? (int) (++done * 100 / total) : -1);
            }
            commit();
            operation.log(done + " documents written to " + context.getTables().size() + " tables");
        } finally {
            close();
        }
    }

    protected abstract void open() throws Exception;

    protected abstract void execute(String statement) throws Exception;

    /**
     * Adds a row with a value for each column of the table.
     */
    protected abstract void insert(SqlTable table, List<SqlValue> values) throws Exception;

    protected abstract void commit() throws Exception;

    protected abstract void close() throws Exception;

    /**
     * The INSERT statement of a row of the table, with the values given in SQL.
     */
    protected static String insertStatement(SqlTable table, List<String> values) {
        return "INSERT INTO " + quote(table.getName()) + " (" + table.getColumns().stream().map(c -> quote(c.name())).collect(Collectors.joining(", "))
                + ") VALUES (" + String.join(", ", values) + ")";
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
