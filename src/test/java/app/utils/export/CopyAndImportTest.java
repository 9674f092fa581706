/*
 * Runs ImportDialog and ExportDialog without blocking against the server from MongoStandIn: each
 * test fills the dialog's fields, calls okPressed, and waits on the resulting OperationItem while
 * keeping the display running. All tests share the static home folder, server, connection, the
 * shop database seeded with ORDERS, and one shell, all set up once in start. Each test writes to
 * its own target: a collection of imports named after the handling, archive, backup, or
 * shop.orders_copy.
 */
package app.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Sorts;

import stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.export.sources.CollectionSource;
import t3.utils.operations.OperationItem;
import t3.utils.settings.AppSettings;

class CopyAndImportTest {
    /**
     * JUnit fills this static TempDir once before start, which points AppSettings at it before
     * reloading.
     */
    @TempDir
    static Path home;
    static MongoStandIn server;
    static Connection connection;
    static MongoDatabase shop;
    static Shell shell;
    static final List<Document> ORDERS = List.of(new Document("_id", 1).append("item", "a"), new Document("_id", 2).append("item", "b"));

    @BeforeAll
    static void start() {
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        server = new MongoStandIn(0);
        connection = new Connection("test", server.getUri());
        shop = connection.getClient().getDatabase("shop");
        // Inserts copies of ORDERS, so the constants compared later never pass through the driver.
        shop.getCollection("orders").insertMany(ORDERS.stream().map(Document::new).toList());
        shell = new Shell(Display.getDefault());
    }

    @AfterAll
    static void stop() {
        shell.dispose();
        connection.close();
        server.stop();
    }

    /** Waits for the operation, keeping the display going, and gives its final state. */
    static OperationItem.State await(OperationItem operation) throws InterruptedException {
        // Sleeps 10 ms only when no event was waiting. There is no timeout, so an operation that
        // never finishes hangs the test.
        while (!operation.isFinished()) {
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return operation.getState();
    }

    static List<Document> documents(MongoCollection<Document> collection) {
        // Sorting by _id gives a fixed order for comparisons.
        return collection.find().sort(Sorts.ascending("_id")).into(new ArrayList<>());
    }

    static Stream<Button> buttons(Control control) {
        // Walks composites depth first and collects every Button.
        return control instanceof org.eclipse.swt.widgets.Composite c ? Stream.of(c.getChildren()).flatMap(CopyAndImportTest::buttons)
                : control instanceof Button b ? Stream.of(b) : Stream.empty();
    }

    static Button ok(org.eclipse.jface.dialogs.Dialog dialog) {
        return buttons(dialog.getShell()).filter(b -> b.getText().equals(IDialogConstants.OK_LABEL)).findFirst().orElseThrow();
    }

    /**
     * Each row gives the handling, the final state and the v values in _id order. The file holds
     * _id 1 "new" and _id 2 "b", and the target already has _id 1 "old". SKIP gives old,b,
     * OVERWRITE_EXISTING gives new,b, and INSERT_WITH_NEW_ID_ON_CLASH adds new under a generated
     * id that sorts after the numbers. ABORT fails at the clash and leaves only old.
     */
    @ParameterizedTest
    @CsvSource({"SKIP, DONE, 'old,b'", "OVERWRITE_EXISTING, DONE, 'new,b'", "INSERT_WITH_NEW_ID_ON_CLASH, DONE, 'old,b,new'", "ABORT, FAILED, old"})
    void importsJsonFileWithDuplicateIds(DuplicateHandling handling, OperationItem.State state, String values, @TempDir Path folder) throws Exception {
        // Naming the collection after the handling keeps the four runs apart.
        MongoCollection<Document> target = connection.getClient().getDatabase("imports").getCollection(handling.name());
        target.insertOne(new Document("_id", 1).append("v", "old"));
        // The blank line between the records is part of the input the import must read through.
        Path file = Files.writeString(folder.resolve("in.json"), "{\"_id\": 1, \"v\": \"new\"}\n\n{\"_id\": 2, \"v\": \"b\"}\n");
        ImportDialog dialog = new ImportDialog(shell, connection, "imports", null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // OK stays disabled until a file and a collection name are given.
        assertFalse(ok(dialog).isEnabled());
        dialog.fileField.setText(file.toString());
        dialog.collectionField.setText(handling.name());
        // Selects by ordinal, which matches only while the combo lists the handlings in enum
        // order.
        dialog.handlingCombo.select(handling.ordinal());
        assertTrue(ok(dialog).isEnabled());
        dialog.okPressed();
        assertEquals(state, await(dialog.operation));
        assertEquals(values, String.join(",", documents(target).stream().map(d -> d.getString("v")).toList()));
    }

    @Test
    void pastesIntoAnotherDatabaseAppendingOrReplacing() throws Exception {
        // APPEND fills the empty archive.orders, then REPLACE_TARGET replaces it, so the end
        // result equals ORDERS with no duplicates. The target name defaults to the source's name.
        for (CopyMode mode : List.of(CopyMode.APPEND, CopyMode.REPLACE_TARGET)) {
            ExportDialog dialog = new ExportDialog(shell, List.of(new CollectionSource(connection, "shop", "orders")), connection, "archive", CopyModeSet.DEFAULT);
            dialog.setBlockOnOpen(false);
            dialog.open();
            select(dialog, mode);
            assertEquals("orders", dialog.targetCollectionField.getText());
            dialog.okPressed();
            assertEquals(OperationItem.State.DONE, await(dialog.operation));
        }
        assertEquals(ORDERS, documents(connection.getClient().getDatabase("archive").getCollection("orders")));
    }

    /** Selects the mode's radio button as a click does. */
    static void select(ExportDialog dialog, CopyMode mode) {
        // Sets only the radio whose text is the mode's long description and sends Selection to
        // every radio, as a click would.
        buttons(dialog.getShell()).filter(b -> (b.getStyle() & SWT.RADIO) != 0).forEach(b -> {
            b.setSelection(b.getText().equals(mode.toLongDescription()));
            b.notifyListeners(SWT.Selection, null);
        });
    }

    @Test
    void pastesSeveralCollectionsInTheModeChosenLast() throws Exception {
        shop.getCollection("items").insertOne(new Document("_id", "x"));
        MongoDatabase backup = connection.getClient().getDatabase("backup");
        // backup.orders already holds _id 3, so keeping it proves the append.
        backup.getCollection("orders").insertOne(new Document("_id", 3).append("item", "c"));
        ExportDialog dialog = new ExportDialog(shell, List.of(new CollectionSource(connection, "shop", "orders"), new CollectionSource(connection, "shop", "items")),
                connection, "backup", CopyModeSet.DEFAULT);
        dialog.setBlockOnOpen(false);
        dialog.open();
        select(dialog, CopyMode.REPLACE_TARGET);
        select(dialog, CopyMode.APPEND);
        // The mode chosen last, APPEND, wins over REPLACE_TARGET, and both collections are copied
        // in that mode.
        assertEquals(CopyMode.APPEND, dialog.copyMode);
        dialog.okPressed();
        assertEquals(OperationItem.State.DONE, await(dialog.operation));
        assertEquals(List.of(1, 2, 3), documents(backup.getCollection("orders")).stream().map(d -> d.get("_id")).toList());
        assertEquals(List.of(new Document("_id", "x")), documents(backup.getCollection("items")));
    }

    @Test
    void duplicatesUnderAFreeName() throws Exception {
        ExportDialog dialog = new ExportDialog(shell, List.of(new CollectionSource(connection, "shop", "orders")), connection, "shop", CopyModeSet.DUPLICATE);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // In the source database the proposed name is orders_copy. Typing the existing name orders
        // disables OK.
        assertEquals("orders_copy", dialog.targetCollectionField.getText());
        dialog.targetCollectionField.setText("orders");
        assertFalse(ok(dialog).isEnabled());
        dialog.targetCollectionField.setText("orders_copy");
        dialog.okPressed();
        assertEquals(OperationItem.State.DONE, await(dialog.operation));
        assertEquals(ORDERS, documents(shop.getCollection("orders_copy")));
    }
}
