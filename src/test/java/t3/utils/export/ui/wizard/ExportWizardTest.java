package t3.utils.export.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.utils.export.ExportFormat;
import app.utils.export.ExportScope;
import app.utils.export.FileSource;
import stubs.MongoStandIn;
import t3.utils.bson.DocumentConverter;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.sources.ItemsSource;
import t3.utils.export.sources.SelectedDocumentsSource;
import t3.utils.export.ui.wizard.options.ExportOptions;
import t3.utils.export.ui.wizard.options.ExportOptionsFactory;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.operations.OperationItem;
import t3.utils.settings.AppSettings;

class ExportWizardTest {
    /**
     * The temporary folder serves as the settings home for the whole class and as the output
     * folder in the file name test.
     */
    @TempDir
    static Path home;
    static MongoStandIn server;
    static t3.utils.connman.Connection connection;
    static MongoCollection<Document> orders;
    static List<Document> documents;
    static Shell shell;

    @BeforeAll
    static void start() {
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        server = new MongoStandIn(0);
        connection = new t3.utils.connman.Connection("test", server.getUri());
        orders = connection.getClient().getDatabase("shop").getCollection("orders");
        // The first order has a date, a name with a quote and a comma, nested address data and one
        // item. The second has quotes in status, no date or address, and an empty items list.
        documents = List.of(
                new Document("_id", 1).append("status", "open").append("placed", new Date(86_400_000L))
                        .append("customer", new Document("name", "O'Hara, Ann").append("address", new Document("city", "Oslo")))
                        .append("items", List.of(new Document("sku", "a").append("qty", 2))),
                new Document("_id", 2).append("status", "say \"hi\"").append("customer", new Document("name", "Bo")).append("items", List.of()));
        // Inserts new Document copies, so the documents list stays the expected value for later
        // comparisons.
        orders.insertMany(documents.stream().map(Document::new).toList());
        // A single shell is the parent for every wizard dialog opened by the tests.
        shell = new Shell(Display.getDefault());
    }

    @AfterAll
    static void stop() {
        shell.dispose();
        connection.close();
        server.stop();
    }

    /**
     * Creates default options, adds the given sources, and wraps them in a wizard.
     */
    static ExportWizard wizard(ExportSource... sources) {
        ExportOptions options = ExportOptionsFactory.create();
        options.sources.addAll(List.of(sources));
        return new ExportWizard(options);
    }

    /**
     * Chooses the format and folder on the wizard's pages, finishes it, and runs the export the way
     * its callers do.
     */
    static t3.utils.export.ui.wizard.options.ExportFormat export(ExportWizard wizard, ExportFormat format, Path folder, Consumer<ExportWizard> choices) throws Exception {
        AppWizardDialog dialog = new AppWizardDialog(shell, wizard);
        // create builds the pages and their widgets, which the lines below need.
        dialog.create();
        try {
            // The format is chosen through the format page's list widget, by its index in that
            // page's format list.
            wizard.formatPage.formatList.select(wizard.formatPage.formats.indexOf(format));
            // Some formats give the target page no folder field, so the text is set only when one
            // exists.
            dialog.showPage(wizard.targetPage);
            if (wizard.targetPage.folderText != null) {
                wizard.targetPage.folderText.setText(folder.toString());
            }
            // The SQL page is shown only for SQL formats, so its mapping exists before the choices
            // run.
            if (wizard.isSql()) {
                dialog.showPage(wizard.sqlPage);
            }
            // The choices run after the pages are shown, so they can change page widgets.
            choices.accept(wizard);
            assertTrue(wizard.canFinish());
            assertTrue(wizard.performFinish());
        } finally {
            // The dialog is closed even when an assertion fails, so no dialog stays open.
            dialog.close();
        }
        // The export itself runs outside the dialog, with the wizard's selected items and output
        // options and a callback that does nothing.
        new ExportTask(DataManager.getInstance(), wizard.getSelectedItems(), wizard.getOutputOptions(), "T3WizardDialog", "ExportTab")
                .run(new OperationItem("export", null, () -> {}));
        return wizard.getOutputOptions();
    }

    @ParameterizedTest
    @EnumSource(value = ExportFormat.class, names = {"JSON_PURE_MULTILINE", "SQL", "CSV", "BSON_FOLDER", "BSON_ARCHIVE", "COLLECTION", "SQL_LIVE_TABLE"}, mode = EnumSource.Mode.EXCLUDE)
    void exportsJsonThatImportsBack(ExportFormat format, @TempDir Path folder) throws Exception {
        export(wizard(new CollectionSource(connection, "shop", "orders")), format, folder, w -> {});
        // The file read back must equal the inserted documents, field by field.
        assertEquals(documents, FileSource.fromPath(folder.resolve("orders.json")).readDocuments());
    }

    @Test
    void exportsSelectedDocumentsOfAViewToCsv(@TempDir Path folder) throws Exception {
        ExportOptions options = ExportOptionsFactory.create();
        // Both sources are built from the in-memory documents, so this export reads from them
        // rather than from the collection.
        options.documentSource = new SelectedDocumentsSource(documents.stream().map(DocumentConverter::fromDocument).toList(), "{}", "shop", "orders");
        options.itemsSource = new ItemsSource("", documents, null, "{}", "shop", "orders");
        // The file name sel:ected is saved as sel_ected.csv, with ':' replaced by '_'.
        export(new ExportWizard(options), ExportFormat.CSV, folder, w -> w.targetPage.nameText.setText("sel:ected"));
        // Nested objects and arrays are written as JSON text, and embedded quotes are doubled. The
        // missing date gives an empty cell, and 86,400,000 ms is shown as 1970-01-02T00:00:00Z.
        assertEquals("""
                _id,status,placed,customer,items
                1,open,1970-01-02T00:00:00Z,"{""name"": ""O'Hara, Ann"", ""address"": {""city"": ""Oslo""}}","[{""sku"": ""a"", ""qty"": 2}]"
                2,"say ""hi\""",,"{""name"": ""Bo""}",[]
                """, Files.readString(folder.resolve("sel_ected.csv")));
    }

    @Test
    void exportsBsonFolderAndArchive(@TempDir Path folder) throws Exception {
        CollectionSource source = new CollectionSource(connection, "shop", "orders");
        export(wizard(source), ExportFormat.BSON_FOLDER, folder, w -> {});
        // The folder format writes one file per collection under a folder named after its
        // database.
        assertEquals(documents, readBson(folder.resolve("shop/orders.bson")));
        // The archive covers orders and an empty collection that was never created, and is named
        // dump.
        export(wizard(source, new CollectionSource(connection, "shop", "empty")), ExportFormat.BSON_ARCHIVE, folder, w -> w.targetPage.nameText.setText("dump"));
        List<Document> archive = new ArrayList<>(List.of(new Document("db", "shop").append("collection", "orders")));
        archive.addAll(documents);
        // Each collection adds a header document, its documents and an end marker, so the empty
        // collection adds only a header and a marker.
        archive.addAll(List.of(new Document("end", 0), new Document("db", "shop").append("collection", "empty"), new Document("end", 0)));
        assertEquals(archive, readBson(folder.resolve("dump.archive")));
    }

    /** The documents of a BSON file; an end marker for a length of 0. */
    static List<Document> readBson(Path file) throws Exception {
        // BSON stores lengths as little-endian int32 values, so the buffer is read in that order.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        List<Document> result = new ArrayList<>();
        while (bytes.hasRemaining()) {
            // Reads the length at the current position without moving it, because the document's
            // bytes start with that same length.
            int length = bytes.getInt(bytes.position());
            result.add(length == 0 ? new Document("end", 0) : new RawBsonDocument(bytes.array(), bytes.position(), length).decode(new DocumentCodec()));
            // A zero-length end marker takes 4 bytes, so the position moves at least 4 and the
            // loop cannot stall on it.
            bytes.position(bytes.position() + Math.max(length, 4));
        }
        return result;
    }

    @Test
    void exportsSqlFileAndKeepsTheMapping(@TempDir Path folder) throws Exception {
        CollectionSource source = new CollectionSource(connection, "shop", "orders");
        export(wizard(source), ExportFormat.SQL, folder, w -> {
            // Leaves the placed field out of the tables and names the main table sales.
            w.sqlPage.mapping.findByPath(new String[] {"placed"}).setIgnored(true);
            w.sqlPage.mapping.getRelationship().setTableName("sales");
        });
        // An ID column is generated, and nested fields are flattened with underscores. Items go to
        // a child table that holds the parent ID and the element INDEX, and quotes in SQL strings
        // are doubled. Order 2 has no items, so it adds no child row, and its missing city is
        // NULL.
        assertEquals("""
                CREATE TABLE IF NOT EXISTS "sales" ("ID" BIGINT, "_id" INTEGER, "status" TEXT, "customer_name" TEXT, "customer_address_city" TEXT);
                CREATE TABLE IF NOT EXISTS "sales_items" ("sales_ID" BIGINT, "INDEX" INTEGER, "sku" TEXT, "qty" INTEGER);
                INSERT INTO "sales" ("ID", "_id", "status", "customer_name", "customer_address_city") VALUES (1, 1, 'open', 'O''Hara, Ann', 'Oslo');
                INSERT INTO "sales_items" ("sales_ID", "INDEX", "sku", "qty") VALUES (1, 0, 'a', 2);
                INSERT INTO "sales" ("ID", "_id", "status", "customer_name", "customer_address_city") VALUES (2, 2, 'say "hi"', 'Bo', NULL);
                """, Files.readString(folder.resolve("orders.sql")));
        ExportWizard again = wizard(source);
        // A second wizard over the same source exports into a fresh folder with no changes made.
        export(again, ExportFormat.SQL, folder.resolve("again"), w -> {});
        // The table name set before must come back in the second wizard's mapping.
        assertEquals("sales", again.sqlPage.mapping.getRelationship().getTableName());
    }

    @Test
    void exportsSqlTable() throws Exception {
        // The SQL_JDBC_URL environment variable wins over the URL from the settings.
        String url = System.getenv().getOrDefault("SQL_JDBC_URL", AppSettings.getInstance().getSqlJdbcUrl());
        Connection sql;
        try {
            sql = DriverManager.getConnection(url);
        } catch (SQLException e) {
            // Without the environment variable the test is skipped. When the variable is set, the
            // connection failure is thrown and the test fails.
            Assumptions.assumeTrue(System.getenv("SQL_JDBC_URL") != null, "no PostgreSQL at " + url);
            throw e;
        }
        try (sql) {
            // The target is a database, so no folder is passed, and the JDBC URL and the drop
            // option are set on the target page.
            export(wizard(new CollectionSource(connection, "shop", "orders")), ExportFormat.SQL_LIVE_TABLE, null, w -> {
                w.targetPage.jdbcText.setText(url);
                w.targetPage.dropButton.setSelection(true);
            });
            // Missing values come back as SQL NULL and are printed as null by the helper.
            assertEquals("1|1|open|1970-01-02 00:00:00|O'Hara, Ann|Oslo\n2|2|say \"hi\"|null|Bo|null\n", rows(sql, "SELECT * FROM orders ORDER BY \"ID\""));
            assertEquals("1|0|a|2\n", rows(sql, "SELECT * FROM orders_items"));
        }
    }

    /**
     * Joins each row's columns with '|' and ends each row with a newline. A null from getString is
     * appended as the text null.
     */
    static String rows(Connection sql, String query) throws SQLException {
        StringBuilder result = new StringBuilder();
        try (ResultSet rows = sql.createStatement().executeQuery(query)) {
            while (rows.next()) {
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    result.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.append('\n');
            }
        }
        return result.toString();
    }

    @Test
    void namesTargetFilesWithoutInvalidCharacters() {
        // With COLLECTIONS_FROM_DIFFERENT_DATABASES, the file goes into a folder named after the
        // database.
        t3.utils.export.ui.wizard.options.ExportFormat output = new t3.utils.export.ui.wizard.options.ExportFormat(ExportFormat.JSON_MONGOSH, ExportScope.COLLECTIONS_FROM_DIFFERENT_DATABASES);
        output.folder = home;
        output.invalidCharReplacement = "-";
        // Each of ':', '/', '*' and '?' in the names is replaced with '-', so a:b becomes a-b and
        // c/d*e? becomes c-d-e-.
        assertEquals(home.resolve("a-b/c-d-e-.json"), output.targetFile(new CollectionSource(null, "a:b", "c/d*e?")));
    }
}
