package t3.utils.sqlexport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import t3.sqlnosql.tosql.SqlValue;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.mongomappings.CollectionMapping;

/**
 * Writes the export into the tables of a live database through JDBC, every value bound as a
 * parameter, in one transaction: a failed or cancelled export leaves the database as it was.
 */
public class SqlTableWriter extends SqlWriter {
    private final String jdbcUrl;
    private Connection connection;
    private final Map<SqlTable, PreparedStatement> inserts = new HashMap<>();

    /**
     * @param jdbcUrl the database's address with the user and password, as the setting
     *            AppSettings.getSqlJdbcUrl() holds it
     */
    public SqlTableWriter(Iterable<Document> documents, long total, CollectionMapping mapping, String jdbcUrl, boolean dropTables) {
        super(documents, total, mapping, dropTables);
        this.jdbcUrl = jdbcUrl;
    }

    public SqlTableWriter(MongoCollection<Document> collection, CollectionMapping mapping, String jdbcUrl, boolean dropTables) {
        this(collection.find(), collection.estimatedDocumentCount(), mapping, jdbcUrl, dropTables);
    }

    @Override
    public String getName() {
        return "SQL export of " + mapping.getColumn().getName() + " to " + jdbcUrl.replaceAll("\\?.*", "");
    }

    @Override
    protected void open() throws Exception {
        connection = DriverManager.getConnection(jdbcUrl);
        connection.setAutoCommit(false);
    }

    @Override
    protected void execute(String statement) throws Exception {
        try (var s = connection.createStatement()) {
            s.execute(statement);
        }
    }

    @Override
    protected void insert(SqlTable table, List<SqlValue> values) throws Exception {
        PreparedStatement insert = inserts.get(table);
        if (insert == null) {
            insert = connection.prepareStatement(insertStatement(table, Collections.nCopies(values.size(), "?")));
            inserts.put(table, insert);
        }
        for (int i = 0; i < values.size(); i++) {
            values.get(i).bind(insert, i + 1);
        }
        insert.executeUpdate();
    }

    @Override
    protected void commit() throws Exception {
        connection.commit();
    }

    @Override
    protected void close() throws Exception {
        connection.close();
    }
}
