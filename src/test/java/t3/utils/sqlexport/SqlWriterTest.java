/*
 * Exercises the SQL export of a MongoDB collection. A mapping is inferred from the stored
 * documents, with nested objects embedded as prefixed columns and arrays split into a child table.
 * SqlFileWriter then writes a script and SqlTableWriter writes into a live database over JDBC. The
 * seed data covers an apostrophe, a nested address, a missing address, a null date and an empty
 * array.
 */
package t3.utils.sqlexport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.MongoStandIn;
import t3.utils.bson.DocumentConverter;
import t3.utils.operations.OperationItem;
import t3.utils.settings.AppSettings;
import t3.utils.sqlexport.mongomappings.CollectionMapping;
import t3.utils.sqlexport.mongomappings.ObjectMode;

class SqlWriterTest {
    static MongoStandIn server;
    static MongoClient client;
    static MongoCollection<Document> orders;

    @BeforeAll
    static void start() {
        server = new MongoStandIn(0);
        client = MongoClients.create(server.getUri());
        orders = client.getDatabase("shop").getCollection("orders");
        orders.insertMany(List.of(
                new Document("_id", 1).append("placed", new Date(86_400_000L)).append("customer", new Document("name", "O'Hara").append("address", new Document("city", "Oslo")))
                        .append("items", List.of(new Document("sku", "a").append("qty", 2), new Document("sku", "b").append("qty", 1))),
                new Document("_id", 2).append("placed", null).append("customer", new Document("name", "Bo")).append("items", List.of())));
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop();
    }

    /**
     * Every stored document is used as the sample, so a column seen in only one document, such as
     * customer_address_city, still gets a column.
     */
    static CollectionMapping mapping() {
        List<Document> sample = orders.find().into(new ArrayList<>());
        return CollectionMapping.create("orders", sample.stream().map(DocumentConverter::fromDocument).toList(), ObjectMode.EMBED_OBJECTS);
    }

    /**
     * Each test gets a new OperationItem so that progress and log start empty; the callback does
     * nothing.
     */
    static OperationItem operation() {
        return new OperationItem("export", null, () -> {});
    }

    @Test
    void writesFile(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("orders.sql");
        OperationItem operation = operation();
        new SqlFileWriter(orders, mapping(), file, true).run(operation);
        // All tables are created before any insert, and each order's child rows follow its own
        // row. The generated ID counts from 1, and child rows carry the parent's ID and the
        // element INDEX. The quote is doubled, and 86_400_000 ms is one day, so 1970-01-02T00:00.
        // The empty items array adds no rows, and the missing address and null date become NULL.
        assertEquals("""
                DROP TABLE IF EXISTS "orders";
                CREATE TABLE "orders" ("ID" BIGINT, "_id" INTEGER, "placed" TIMESTAMP, "customer_name" TEXT, "customer_address_city" TEXT);
                DROP TABLE IF EXISTS "orders_items";
                CREATE TABLE "orders_items" ("orders_ID" BIGINT, "INDEX" INTEGER, "sku" TEXT, "qty" INTEGER);
                INSERT INTO "orders" ("ID", "_id", "placed", "customer_name", "customer_address_city") VALUES (1, 1, '1970-01-02T00:00', 'O''Hara', 'Oslo');
                INSERT INTO "orders_items" ("orders_ID", "INDEX", "sku", "qty") VALUES (1, 0, 'a', 2);
                INSERT INTO "orders_items" ("orders_ID", "INDEX", "sku", "qty") VALUES (1, 1, 'b', 1);
                INSERT INTO "orders" ("ID", "_id", "placed", "customer_name", "customer_address_city") VALUES (2, 2, NULL, 'Bo', NULL);
                """, Files.readString(file));
        // Progress ends at 100, and the log reports two documents across two tables.
        assertEquals(List.of(100, "2 documents written to 2 tables"), List.of(operation.getProgress(), operation.getLog().strip()));
    }

    @Test
    void writesTables() throws Exception {
        // The SQL_JDBC_URL environment variable overrides the URL from the settings.
        String url = System.getenv().getOrDefault("SQL_JDBC_URL", AppSettings.getInstance().getSqlJdbcUrl());
        Connection connection;
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            // .ci/run sets SQL_JDBC_URL when it has started PostgreSQL
            Assumptions.assumeTrue(System.getenv("SQL_JDBC_URL") != null, "no PostgreSQL at " + url);
            throw e;
        }
        // This form of try-with-resources closes the connection opened above.
        try (connection) {
            new SqlTableWriter(orders, mapping(), url, true).run(operation());
            // The date comes back in the database's text form, and SQL NULL prints as "null".
            assertEquals("1|1|1970-01-02 00:00:00|O'Hara|Oslo\n2|2|null|Bo|null\n", rows(connection, "SELECT * FROM orders ORDER BY \"ID\""));
            assertEquals("1|0|a|2\n1|1|b|1\n", rows(connection, "SELECT * FROM orders_items ORDER BY \"INDEX\""));
        }
    }

    /**
     * Joins each row's columns with "|" and ends each row with a newline; JDBC columns start at
     * index 1, and a null from getString is appended as "null".
     */
    static String rows(Connection connection, String query) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (ResultSet rows = connection.createStatement().executeQuery(query)) {
            while (rows.next()) {
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    result.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.append('\n');
            }
        }
        return result.toString();
    }
}
