/*
 * Exercises the index menu and IndexManager on a MongoStandIn server through a real main window.
 * Each test gets its own numbered shop database, seeded with people holding a unique compound
 * index on a ascending and b descending, and with orders holding only its default index; a fresh
 * window is then started. Helpers resolve the tree's Indexes and Index nodes for a collection,
 * build the menu for a selection and fire one of its items, and read the stored indexes with the
 * driver to check what the server holds.
 */
package t3.eldanex.gui.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import app.utils.document.DocumentRoot;
import stubs.MongoStandIn;
import t3.utils.bson.DocumentConverter;
import t3.utils.settings.AppSettings;

/**
 * The connection tree's index nodes and their menu on the stand-in: list, hide and unhide, copy
 * and paste, drop; and the rules an edit is saved by.
 */
class IndexMenuTest {

    static MongoStandIn server;
    static MongoClient client;
    /**
     * Static so the count survives across tests, each of which gets a new instance; each test thus
     * works on a database no earlier test touched.
     */
    static int runs;
    MongoDatabase shop;
    MainWindow window;

    @BeforeAll
    static void startServer() throws Exception {
        server = new MongoStandIn(0);
        System.setProperty(AppSettings.HOME_PROPERTY, Files.createTempDirectory("index").toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        client = MongoClients.create(server.getUri());
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void openWindow() {
        // Pre-increment, so the first test uses shop1, the next shop2.
        shop = client.getDatabase("shop" + ++runs);
        shop.getCollection("people").insertOne(new Document("a", 1));
        // The server names this index a_1_b_-1 from its keys, the name the tests look it up by.
        shop.getCollection("people").createIndex(new Document("a", 1).append("b", -1), new IndexOptions().unique(true));
        shop.getCollection("orders").insertOne(new Document("x", 1));
        window = MainWindow.start();
    }

    @AfterEach
    void closeWindow() {
        MainWindow.getShell().dispose();
    }

    /**
     * Builds a new Indexes node around the matching collection node instead of taking one from the
     * tree; throws if the database or collection is missing.
     */
    ConnectionNode.Indexes folder(String collection) {
        ConnectionNode node = window.getConnectionNodes().get(0);
        ConnectionNode.Database database = node.getDatabases().stream().filter(d -> d.name().equals(shop.getName())).findFirst().orElseThrow();
        return new ConnectionNode.Indexes(node.getCollections(database).stream().filter(c -> c.name().equals(collection)).findFirst().orElseThrow());
    }

    ConnectionNode.Index index(String collection, String name) {
        ConnectionNode.Indexes folder = folder(collection);
        // Each call asks the owner for the indexes again, so the test sees the state after each
        // menu action.
        return folder.collection().owner().getIndexes(folder).stream().filter(i -> i.node().getName().equals(name)).findFirst().orElseThrow();
    }

    Document stored(String collection, String name) {
        // Answers null once the index is gone, which the drop assertions rely on.
        return shop.getCollection(collection).listIndexes().into(new ArrayList<>()).stream().filter(i -> name.equals(i.get("name"))).findFirst().orElse(null);
    }

    /** Builds the index menu for the selection and selects its item with this label. */
    void click(String label, Object... selection) {
        // The menu is filled for exactly the given selection; the chosen item must be enabled, and
        // the menu is disposed after use.
        Menu menu = new Menu(window.getTreeViewer().getTree());
        IndexMenu.fill(menu, MainWindow.getShell(), List.of(selection));
        MenuItem item = List.of(menu.getItems()).stream().filter(i -> i.getText().replace("&", "").equals(label)).findFirst().orElseThrow();
        assertTrue(item.isEnabled(), label);
        item.notifyListeners(SWT.Selection, new Event());
        menu.dispose();
    }

    /**
     * Recurses into composites and fires every button whose text matches, not just the first.
     */
    static void press(Composite parent, String label) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Button b && b.getText().replace("&", "").equals(label)) {
                b.notifyListeners(SWT.Selection, new Event());
            } else if (control instanceof Composite c) {
                press(c, label);
            }
        }
    }

    @Test
    void listsHidesCopiesPastesAndDropsIndexes() {
        ConnectionNode.Indexes people = folder("people");
        window.getTreeViewer().expandToLevel(people, 1);
        TreeItem shown = (TreeItem) window.getTreeViewer().testFindItem(people);
        // Each index shows its name followed by its descriptions in parentheses.
        assertEquals(List.of("_id_ (Regular)", "a_1_b_-1 (Regular, Compound, Unique)"), List.of(shown.getItems()).stream().map(TreeItem::getText).toList());

        click("Hide Index", index("people", "a_1_b_-1"));
        // Hiding stores hidden: true on the server.
        assertEquals(true, stored("people", "a_1_b_-1").get("hidden"));
        assertEquals("a_1_b_-1 (Regular, Compound, Unique, Hidden)", index("people", "a_1_b_-1").toString());
        click("Unhide Index", index("people", "a_1_b_-1"));
        // Unhiding removes the field rather than storing false.
        assertNull(stored("people", "a_1_b_-1").get("hidden"));

        click("Copy Index", index("people", "a_1_b_-1"));
        // Pasting onto the orders folder recreates the copied index there with the same name, keys
        // and unique flag.
        click("Paste Index", folder("orders"));
        Document pasted = stored("orders", "a_1_b_-1");
        assertEquals(new Document("a", 1).append("b", -1), pasted.get("key"));
        assertEquals(true, pasted.get("unique"));

        Display display = Display.getDefault();
        // The drop asks for confirmation in a MessageDialog that blocks the click below, so the
        // answer is queued on a timer that fires inside its event loop; JFace stores the window as
        // its shell's data.
        display.timerExec(50, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.getData() instanceof MessageDialog) {
                    press(shell, "Drop");
                }
            }
        });
        click("Drop Index", index("people", "a_1_b_-1"));
        assertNull(stored("people", "a_1_b_-1"));
        assertFalse(folder("people").collection().owner().getIndexes(folder("people")).stream().anyMatch(i -> i.node().getName().equals("a_1_b_-1")));
        // The copy in orders survives the drop in people.
        assertEquals(new Document("a", 1).append("b", -1), stored("orders", "a_1_b_-1").get("key"));
        assertEquals("a_1_b_-1 (Regular, Compound, Unique)", index("orders", "a_1_b_-1").toString());
    }

    @Test
    void savesAnEditByCollModOnlyWhenHiddenAloneChanged() throws Exception {
        ConnectionNode node = window.getConnectionNodes().get(0);
        IndexDefinition original = index("people", "a_1_b_-1").node().getIndexInfo();
        IndexDefinition hidden = original.copy();
        hidden.setHidden(true);
        // The copy with hidden changed is not equal to the original, yet isDifferentFrom answers
        // true, and save then takes the hide or unhide path.
        assertFalse(hidden.equals(original));
        assertTrue(hidden.isDifferentFrom(original));
        assertEquals(IndexAction.HIDE_UN_HIDE, IndexManager.save(node.getConnection(), shop.getName(), "people", original, hidden));
        assertEquals(true, stored("people", "a_1_b_-1").get("hidden"));

        IndexDefinition sparse = hidden.copy();
        sparse.setSparse(true);
        // Once sparse changes as well, isDifferentFrom answers false and save drops and recreates
        // the index.
        assertFalse(sparse.isDifferentFrom(hidden));
        assertEquals(IndexAction.DROP_AND_RECREATE, IndexManager.save(node.getConnection(), shop.getName(), "people", hidden, sparse));
        assertEquals(true, stored("people", "a_1_b_-1").get("sparse"));
        // With no change between the two definitions, save answers null.
        assertNull(IndexManager.save(node.getConnection(), shop.getName(), "people", sparse, sparse.copy()));
    }

    @Test
    void readsTheTextKeysOfAServerTextIndexBackFromItsWeights() {
        IndexDefinition index = new IndexDefinition();
        // The server stores a text index's text fields as _fts and _ftsx, and lists the fields
        // themselves only in weights.
        DocumentRoot info = DocumentConverter.fromDocument(Document.parse(
                "{key: {a: 1, _fts: 'text', _ftsx: 1}, name: 'a_1_title_text', weights: {title: 5, body: 1}, v: 2}"));
        index.normalizeTextKeys(info);
        // The rebuilt keys keep a first, then each weighted field as "text" in the order of
        // weights.
        assertEquals(new Document("a", 1).append("title", "text").append("body", "text"), DocumentConverter.toDocument(index.getKeys()));
        assertEquals("a_1_title_text", index.getName());
        // The only description is Compound.
        assertEquals(List.of("Compound"), index.getDescriptions());
    }
}
