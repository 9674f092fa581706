package app.utils.docsview;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.nio.file.Files;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import app.eldanex.gui.MainWindow;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import stubs.MongoStandIn;
import t3.utils.settings.AppSettings;

/**
 * A main window on the in-process stand-in with the collection shop.people, opened the way
 * the user opens it, and helpers to wait for its operations and answer its dialogs.
 */
abstract class ViewTestSupport {

    static MongoStandIn server;
    static MongoClient client;
    static MongoCollection<Document> people;
    MainWindow window;
    LiveCollectionView view;

    @BeforeAll
    static void startServer() throws Exception {
        server = new MongoStandIn(0);
        System.setProperty(AppSettings.HOME_PROPERTY, Files.createTempDirectory("docsview").toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        client = MongoClients.create(server.getUri());
        people = client.getDatabase("shop").getCollection("people");
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    /** Documents 1..n: { _id: i, name: "p<i>", age: i, address: { city: "c<i % 3>" }, tags: ["a", "b"] }. */
    static void insertPeople(int n) {
        people.drop();
        for (int i = 1; i <= n; i++) {
            people.insertOne(new Document("_id", i).append("name", "p" + i).append("age", i)
                    .append("address", new Document("city", "c" + i % 3)).append("tags", List.of("a", "b")));
        }
    }

    @BeforeEach
    void openWindow() {
        insertPeople(5);
        window = MainWindow.start();
    }

    @AfterEach
    void closeWindow() {
        MainWindow.getShell().dispose();
    }

    /** Double-clicks shop.people in the connection tree and waits for its documents. */
    LiveCollectionView open() {
        Tree tree = window.getTreeViewer().getTree();
        TreeItem shop = List.of(tree.getItem(0).getItems()).stream().filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
        window.getTreeViewer().expandToLevel(shop.getData(), 1);
        tree.setSelection(List.of(shop.getItems()).stream().filter(i -> i.getText().equals("people")).findFirst().orElseThrow());
        tree.notifyListeners(SWT.DefaultSelection, new Event());
        view = (LiveCollectionView) window.getTabFolder().getSelection().getControl();
        idle();
        return view;
    }

    void idle() {
        waitUntil(() -> !view.cancellable && !view.isLocked());
    }

    String status() {
        return widgets(view.toolBarComposite, org.eclipse.swt.widgets.Label.class).get(0).getText();
    }

    List<DocumentRoot> shown() {
        return view.resultsView.getTreeView().getDocument().getDocuments();
    }

    DocumentRoot document(int id) {
        return shown().stream().filter(r -> Integer.valueOf(id).equals(r.getKeyedValue())).findFirst().orElseThrow();
    }

    /** Selects the node as a click does, which tells the view of it. */
    void select(DocumentNode node) {
        view.resultsView.getTreeView().selectNode(node);
        view.resultsView.getTreeView().getTree().notifyListeners(SWT.Selection, new Event());
    }

    static Document stored(int id) {
        return people.find(new Document("_id", id)).first();
    }

    /** Shows the tree's context menu and selects its item with this label. */
    void click(String label) {
        org.eclipse.swt.widgets.Menu menu = view.resultsView.getTreeView().getContextMenu();
        menu.notifyListeners(SWT.Show, new Event());
        org.eclipse.swt.widgets.MenuItem item = List.of(menu.getItems()).stream()
                .filter(i -> i.getText().replace("&", "").split("\t")[0].equals(label)).findFirst().orElseThrow();
        assertTrue(item.isEnabled(), label);
        item.notifyListeners(SWT.Selection, new Event());
        idle();
    }

    /** Once a dialog of the type is open, presses its button with this label. */
    static void answer(Class<?> type, String button) {
        onDialog(type, d -> press(d, button));
    }

    static Shell shellOf(Object window) {
        return ((org.eclipse.jface.window.Window) window).getShell();
    }

    /** Presses the button with this label, mnemonics aside. */
    static void press(Object dialog, String label) {
        Button button = widgets(shellOf(dialog), Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label))
                .findFirst().orElseThrow();
        button.notifyListeners(SWT.Selection, new Event());
    }
}
