/*
 * Exercises SqlQueryView in the main window against a MongoStandIn server that holds five people
 * in shop.people. It runs SQL both through the selection guard and directly, and it keeps,
 * duplicates and deletes bookmarks that are stored as XML files in BookmarksPanel's folder. Each
 * test starts a new window and view, and reads the results from the first DocumentTreeView found
 * under the results area. The server and the settings home are shared by the whole class.
 */
package t3.eldanex.gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.thoughtworks.xstream.XStream;

import app.eldanex.gui.MainWindow;
import app.utils.docsview.DocumentTreeView;
import stubs.MongoStandIn;
import t3.utils.action.TargetType;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.Connection;
import t3.utils.settings.AppSettings;

class SqlQueryViewTest {

    static MongoStandIn server;
    SqlQueryView view;

    @BeforeAll
    static void startServer() throws Exception {
        server = new MongoStandIn(0);
        // The settings home is a new temporary folder created for this class, set before reload.
        System.setProperty(AppSettings.HOME_PROPERTY, Files.createTempDirectory("sqlview").toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        try (MongoClient client = MongoClients.create(server.getUri())) {
            // Ages over 30 by city are Rome 31 and 40 (count 2), Oslo 35 (1) and Paris 60 (1), so
            // the grouped query with HAVING n > 1 keeps only Rome, with n 2.
            client.getDatabase("shop").getCollection("people").insertMany(List.of(
                    new Document("city", "Rome").append("age", 31), new Document("city", "Rome").append("age", 40),
                    new Document("city", "Oslo").append("age", 35), new Document("city", "Oslo").append("age", 25),
                    new Document("city", "Paris").append("age", 60)));
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void openWindow() {
        MainWindow.start();
        openView();
    }

    /**
     * Called again within a test to open a further view; view always refers to the most recently
     * opened one.
     */
    void openView() {
        SqlQueryView.open(new Connection("stand-in", server.getUri()), "shop");
        view = (SqlQueryView) MainWindow.getInstance().getTabFolder().getSelection().getControl();
    }

    @AfterEach
    void closeWindow() {
        MainWindow.getShell().dispose();
    }

    List<Document> shown() {
        DocumentTreeView tree = find(view.resultsView);
        // No document set on the tree yet gives an empty list, so 'nothing ran' and 'no rows'
        // compare alike.
        return tree.getDocument() == null ? List.of() : tree.getDocument().getDocuments().stream().map(DocumentConverter::toDocument).toList();
    }

    /**
     * Depth-first walk over the widget tree that returns the first DocumentTreeView, or null when
     * the subtree has none.
     */
    static DocumentTreeView find(Composite parent) {
        for (Control child : parent.getChildren()) {
            DocumentTreeView tree = child instanceof DocumentTreeView t ? t : child instanceof Composite c ? find(c) : null;
            if (tree != null) {
                return tree;
            }
        }
        return null;
    }

    @Test
    void runsTheSelectedSqlOrAllOfItBehindTheGuard() {
        String grouped = "SELECT city, COUNT(*) AS n FROM people WHERE age > 30 GROUP BY city HAVING n > 1 ORDER BY n DESC";
        view.editor.setText(grouped + "\nSELECT city FROM people WHERE age = 60");
        // Only the grouped statement is selected, so running the selection must ignore the second
        // query.
        view.editor.setSelection(0, grouped.length());
        // the free edition refuses: its notice is closed, and nothing runs
        Display display = Display.getDefault();
        // The notice blocks the call that opens it, so after 200 ms a timer closes every shell
        // other than the main window's.
        display.timerExec(200, () -> Stream.of(display.getShells()).filter(s -> s != MainWindow.getShell()).forEach(Shell::close));
        view.runSelected();
        assertEquals(List.of(), shown());
        // Unlike runSelected, run with SELECTION executes the selected grouped query.
        view.run(TargetType.SELECTION);
        assertEquals(List.of(new Document("city", "Rome").append("n", 2)), shown());
        view.editor.setText("SELECT city FROM people WHERE age = 60");
        view.run(TargetType.ALL);
        assertEquals(List.of(new Document("city", "Paris")), shown());
        // The status reports the single Paris result as '1 document'.
        assertEquals("1 document", view.status.getText());
        view.editor.setText("DELETE FROM people");
        view.run(TargetType.ALL);
        // DELETE leaves the previous Paris result on display, and the status still gets some text.
        assertEquals(List.of(new Document("city", "Paris")), shown());
        assertNotNull(view.status.getText());
    }

    @Test
    void bookmarksAreKeptAcrossRunsAndDuplicatedAndDeleted() throws Exception {
        view.editor.setText("SELECT name FROM people");
        // The bookmark names is saved from the current editor text.
        view.bookmarks.save(view.createBookmark("names"));
        // a bookmark stored without an id gets one, written back to its file
        Path old = BookmarksPanel.folder().resolve("old.xml");
        // The file holds a plain map with an empty name and no id key.
        Files.writeString(old, new XStream().toXML(new HashMap<>(Map.of("name", "", "sqlQuery", "SELECT 1", "database", "other"))));

        // Opening a new view reads the bookmarks back from the folder.
        openView();
        BookmarksPanel reloaded = view.bookmarks;
        // The old bookmark with the blank name is listed first under a generated default name,
        // followed by names.
        assertEquals(List.of("Acme Blank Bookmark Entry 1", "names"), List.of(reloaded.list.getItems()));
        // The id given on load must be the one now stored in old.xml, compared as text.
        assertEquals(reloaded.bookmarks.get(0).getId().toString(), ((Map) new XStream().fromXML(Files.readString(old))).get("id"));
        reloaded.list.select(1);
        view.editor.setText("");
        view.databaseCombo.setText("");
        // After the editor and the database combo are cleared, firing Selection on the list must
        // restore the selected bookmark's query and its database shop.
        reloaded.list.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        assertEquals("SELECT name FROM people", view.editor.getText());
        assertEquals("shop", view.databaseCombo.getText());

        // The duplicate is saved as a third bookmark. Deleting it brings back the two-entry list
        // and leaves two files in the folder.
        reloaded.save(reloaded.getSelected().duplicate());
        assertEquals(3, reloaded.bookmarks.size());
        reloaded.delete(reloaded.bookmarks.get(2));
        assertEquals(List.of("Acme Blank Bookmark Entry 1", "names"), List.of(reloaded.list.getItems()));
        assertEquals(2, Files.list(BookmarksPanel.folder()).count());
    }
}
