/*
 * Drives the main window's connection-tree context menu against a MongoStandIn server through the
 * MongoDB driver, then checks both the widgets and the server's own collection list. One driver
 * client and the shop database handle are shared by the whole class. Each test gets a newly
 * started MainWindow over a shop database reset to three people and one orders document. Dialog
 * answers are queued with onDialog before the action that opens the dialog, because that action
 * does not return until the modal dialog closes. Menu contents are read only after firing
 * SWT.Show, so the menu's show listeners have set labels and enablement for the current selection.
 */
package app.eldanex.gui;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import stubs.MongoStandIn;
import app.docs.compare.ui.SyncLaunchDialog;
import t3.eldanex.gui.index.dialog.IndexEditorPage;
import t3.operations.model.OperationType;
import t3.utils.settings.AppSettings;

/** The connection tree's collection and database menus, their items run against the stand-in. */
class CollectionMenuTest {

    /**
     * Per-class temporary folder used as the application home, so settings written during the
     * tests land in a throwaway folder.
     */
    @TempDir
    static Path home;
    static MongoStandIn server;
    /**
     * Driver client kept apart from the window's own connection, used to seed data and inspect the
     * server; closed in stopServer.
     */
    static MongoClient client;
    /**
     * The one database that every test seeds, selects from and asserts on.
     */
    static MongoDatabase shop;
    /**
     * Window of the current test, started in open and ended through its shell in close.
     */
    MainWindow window;

    @BeforeAll
    static void startServer() {
        // Started first because its URI feeds both the settings and the shared client below.
        server = new MongoStandIn(0);
        // Settings are pointed at the temp home and reloaded, so AppSettings reads from there
        // rather than from values it loaded earlier.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        // MainWindow.start connects with this URI, so the tree's first connection node targets
        // this server.
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        client = MongoClients.create(server.getUri());
        shop = client.getDatabase("shop");
    }

    @AfterAll
    static void stopServer() {
        // Reverse of startServer: the client is closed before the server it talks to is stopped.
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Every collection is dropped, so renames, views, cleared data and pasted copies from an
        // earlier test cannot leak into the next one.
        for (String name : shop.listCollectionNames()) {
            shop.getCollection(name).drop();
        }
        // The ages 30, "young" and 12 are chosen on purpose: the string gives the schema test its
        // mixed types, 30 is the value the profiler test finds, and two ages reach the view's $gte
        // 18.
        shop.getCollection("people").insertMany(List.of(new Document("_id", 1).append("name", "a").append("age", 30),
                new Document("_id", 2).append("name", "b").append("age", "young"), new Document("_id", 3).append("name", "c").append("age", 12)));
        shop.getCollection("orders").insertOne(new Document("_id", 1));
        // Started only after seeding, so the tree loads the collections the tests expect.
        window = MainWindow.start();
        // A copy is run while the fresh window has nothing selected; menusFollowTheSelection
        // expects Paste Collections to be disabled for a single selection after this.
        node().collectionClipboard.copy();
    }

    @AfterEach
    void close() {
        // Disposing the main shell ends this window, so the next open starts a new one.
        MainWindow.getShell().dispose();
    }

    ConnectionNode node() {
        // The first connection node; MainWindowTest shows that the first tree item carries the
        // configured URI.
        return window.getConnectionNodes().get(0);
    }

    void select(String... collections) {
        // New node objects are built rather than taken from the tree, so the viewer has to match
        // them to its items by equality.
        ConnectionNode.Database database = new ConnectionNode.Database(node(), "shop");
        // The true argument asks the viewer to reveal the selected items as well as select them.
        window.getTreeViewer().setSelection(new StructuredSelection(Stream.of(collections)
                .map(name -> new ConnectionNode.Collection(database, name)).toList()), true);
    }

    /** The labels of the tree's menu as it shows for the selection; separators as "-". */
    List<String> menu() {
        // No popup really opens in a test, so the show event is sent by hand to make the menu
        // rebuild its items for the selection.
        Menu menu = window.getTreeViewer().getTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        // The & mnemonic marker and any text after a tab are stripped, so a label reads the way it
        // is shown; a disabled item gets the suffix " (disabled)".
        return Stream.of(menu.getItems()).map(i -> (i.getStyle() & SWT.SEPARATOR) != 0 ? "-" : i.getText().replace("&", "").split("\t")[0]
                + (i.isEnabled() ? "" : " (disabled)")).toList();
    }

    void click(String label) {
        // Called for its SWT.Show side effect, so the items found below match the current
        // selection.
        menu();
        // Cleans labels the same way menu() does and throws if no item matches; enablement is not
        // checked here, so a disabled item can still be fired.
        MenuItem item = Stream.of(window.getTreeViewer().getTree().getMenu().getItems())
                .filter(i -> i.getText().replace("&", "").split("\t")[0].equals(label)).findFirst().orElseThrow();
        // Fires the item's selection listeners directly, running its action synchronously on the
        // test thread.
        item.notifyListeners(SWT.Selection, new Event());
    }

    /** Once an input dialog is open, types the text and presses OK. */
    static void answerInput(String text) {
        // This only queues the answer; the action under test has to open the input dialog
        // afterwards.
        onDialog(InputDialog.class, d -> {
            widgets(d.getShell(), Text.class).get(0).setText(text);
            press(d, "OK");
        });
    }

    static Button button(Window dialog, String label) {
        // Matches the label with mnemonic markers removed; throws if the dialog has no such
        // button.
        return widgets(dialog.getShell(), Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst().orElseThrow();
    }

    static void press(Window dialog, String label) {
        button(dialog, label).notifyListeners(SWT.Selection, new Event());
    }

    List<String> collections() {
        // Sorted so that assertions do not depend on the order in which the server lists names.
        return shop.listCollectionNames().into(new ArrayList<>()).stream().sorted().toList();
    }

    Document info(String name) {
        // The listCollections entry for one name, which carries the type and options such as
        // validator or viewOn; throws if no collection has that name.
        return shop.listCollections().into(new ArrayList<>()).stream().filter(c -> name.equals(c.getString("name"))).findFirst().orElseThrow();
    }

    static List<String> rows(Table table, String column) {
        // The column is found by its header text, so callers name columns rather than rely on
        // their positions.
        int index = List.of(table.getColumns()).stream().map(c -> c.getText()).toList().indexOf(column);
        return Stream.of(table.getItems()).map(i -> i.getText(index)).toList();
    }

    @Test
    void menusFollowTheSelection() {
        select("people");
        // MenuState is computed straight from the selected names, independently of the widget menu
        // that is checked below.
        MenuState one = MenuState.forCollections(SelectedItems.of(new Object[] {"people"}));
        assertTrue(one.singleSelection && one.canRename && one.canEditValidator && one.canAnalyzeSchema && one.canDrop);
        assertTrue(one.canAddIndex && one.canReschema && one.canCompare);
        // For a single collection every item is present; Paste Collections is disabled because
        // nothing has been copied yet.
        assertEquals(List.of("Open Collection", "-", "Select All in Database", "-", "Rename Collection...", "Duplicate Collection",
                "Clear Collection", "Drop Collection", "-", "Add Index...", "Add / Edit Validator...", "Add View Here...", "-", "Export Collection...",
                "Import Data...", "Copy Collection", "Copy Name", "Paste Collections (disabled)", "-", "Collection Info...", "Analyze Schema...",
                "Reschema...", "Compare To...", "-", "Query Profiler", "Refresh"), menu());
        select("people", "orders");
        MenuState several = MenuState.forCollections(SelectedItems.of(new Object[] {"people", "orders"}));
        // With two collections the single-item actions are off, and the menu below leaves those
        // items out instead of showing them disabled.
        assertFalse(several.singleSelection || several.canRename || several.canPaste || several.canAnalyzeSchema || several.canCompare);
        assertEquals(List.of("Open Collections", "-", "Select All in Database", "-", "Clear Collections", "Drop Collections", "-",
                "Export Collections...", "Copy Collections", "Copy Names", "-", "Refresh"), menu());
        // The copied pair makes the database menu offer a paste; its label lists shop.orders,
        // shop.people although they were selected as people, orders.
        click("Copy Collections");
        window.getTreeViewer().setSelection(new StructuredSelection(new ConnectionNode.Database(node(), "shop")));
        assertEquals(List.of("Add Collection...", "Paste shop.orders, shop.people", "Import Data...", "SQL Query"), menu());
        window.getTreeViewer().setSelection(new StructuredSelection(node()));
        // The connection node itself gets an empty menu.
        assertEquals(List.of(), menu());
    }

    @Test
    void renameClearAndDropChangeTheServer() {
        select("people");
        // Queued before renameCollection, which opens the input dialog that asks for the new name.
        answerInput("persons");
        window.getCollectionActions().renameCollection();
        assertEquals(List.of("orders", "persons"), collections());
        select("persons");
        // Clear needs confirmation; it empties the collection but keeps it, so persons can still
        // be selected and dropped below.
        onDialog(MessageDialog.class, d -> press(d, "Clear"));
        window.getCollectionActions().clearCollections();
        assertEquals(0, shop.getCollection("persons").countDocuments());
        select("persons", "orders");
        onDialog(MessageDialog.class, d -> press(d, "Drop"));
        window.getCollectionActions().dropCollections();
        assertEquals(List.of(), collections());
        // The node's own model drops them as well, so the tree no longer lists any collection of
        // shop.
        assertEquals(0, node().getCollections(new ConnectionNode.Database(node(), "shop")).size());
    }

    @Test
    void validatorIsShownAndSavedWithCollMod() {
        select("people");
        // Selecting index 1 in both combos gives the level and action that the collMod result
        // below shows as moderate and warn.
        onDialog(ValidatorListener.Editor.class, d -> {
            d.validatorText.setText("{age: {$gte: 0}}");
            d.levelCombo.select(1);
            d.actionCombo.select(1);
            press(d, "OK");
        });
        click("Add / Edit Validator...");
        // The options of the listCollections entry hold what collMod stored on the server.
        Document options = info("people").get("options", Document.class);
        assertEquals(Document.parse("{age: {$gte: 0}}"), options.get("validator"));
        assertEquals(List.of("moderate", "warn"), List.of(options.get("validationLevel"), options.get("validationAction")));
        List<String> shown = new ArrayList<>();
        onDialog(ValidatorListener.Editor.class, d -> {
            // Records what the editor loaded before anything is edited, with whitespace removed so
            // layout of the JSON does not matter.
            shown.addAll(List.of(d.validatorText.getText().replaceAll("\\s", ""), d.levelCombo.getText(), d.actionCombo.getText()));
            // An unclosed document makes OK fail: the queued message dialog is acknowledged, the
            // editor stays open, and Cancel then closes it without saving.
            d.validatorText.setText("{age: ");
            onDialog(MessageDialog.class, m -> press(m, "OK"));
            press(d, "OK");
            press(d, "Cancel");
        });
        click("Add / Edit Validator...");
        assertEquals(List.of("{\"age\":{\"$gte\":0}}", "moderate", "warn"), shown);
    }

    @Test
    void addViewCreatesAViewOfThePipeline() {
        select("people");
        // Two input dialogs open one after the other: the first takes the view name, and inside it
        // the answer for the second one, the pipeline, is queued before OK opens it.
        onDialog(InputDialog.class, d -> {
            widgets(d.getShell(), Text.class).get(0).setText("adults");
            answerInput("[{$match: {age: {$gte: 18}}}]");
            press(d, "OK");
        });
        click("Add View Here...");
        Document view = info("adults");
        assertEquals("view", view.getString("type"));
        assertEquals(Document.parse("{viewOn: 'people', pipeline: [{$match: {age: {$gte: 18}}}]}"), view.get("options"));
        // The node lists the new view among shop's collections without a manual refresh.
        assertTrue(node().getCollections(new ConnectionNode.Database(node(), "shop")).contains(new ConnectionNode.Collection(new ConnectionNode.Database(node(), "shop"), "adults")));
    }

    @Test
    void analyzeSchemaIsRefusedInTheFreeEditionAndItsWorkShowsMixedTypes() {
        select("people");
        List<String> message = new ArrayList<>();
        onDialog(MessageDialog.class, d -> {
            // The text of every label is collected, so the assertion can look for the refusal
            // message wherever it is placed.
            widgets(d.getShell(), Label.class).forEach(l -> message.add(l.getText()));
            press(d, "OK");
        });
        int tabs = window.getTabFolder().getItemCount();
        click("Analyze Schema...");
        assertTrue(message.stream().anyMatch(m -> m.startsWith("This feature requires")), message.toString());
        // The refused menu action opened no tab.
        assertEquals(tabs, window.getTabFolder().getItemCount());
        // Opened through the tool actions, the schema explorer still shows an analysis of the
        // selected collection.
        window.getToolActions().openSchemaExplorer();
        assertEquals("Schema: shop.people", window.getTabFolder().getSelection().getText());
        Tree tree = (Tree) window.getTabFolder().getSelection().getControl();
        TreeItem age = Stream.of(tree.getItems()).filter(i -> i.getText(0).equals("age")).findFirst().orElseThrow();
        // age occurs in all 3 documents: 30 and 12 are Int32 (2 of 3, 67%), and "young" is String
        // (1 of 3, 33%).
        assertEquals(List.of("3", "Int32 2 (67%), String 1 (33%)"), List.of(age.getText(1), age.getText(2)));
    }

    @Test
    void toolItemsOpenTheirToolsOnTheSelectedCollection() {
        select("people");
        List<String> opened = new ArrayList<>();
        // Each dialog records its title and closes itself, so the count in opened shows how many
        // tool dialogs actually appeared.
        onDialog(IndexEditorPage.class, d -> {
            opened.add(d.getShell().getText());
            d.close();
        });
        click("Add Index...");
        assertEquals(1, opened.size());
        window.openTool(OperationType.RESCHEMA);
        // The reschema tool opens as a tab named after the selected namespace instead of a dialog.
        assertEquals("Reschema shop.people", window.getTabFolder().getSelection().getText());
        onDialog(SyncLaunchDialog.class, d -> {
            opened.add(d.getShell().getText());
            d.close();
        });
        window.getToolActions().openCompare();
        // The compare action opened its SyncLaunchDialog, the second dialog recorded.
        assertEquals(2, opened.size());
    }

    @Test
    void statisticsOperationsAndProfilerShowTheServersAnswers() {
        // No tab is selected at first, so each later selection is a tab that this test opened.
        assertNull(window.getTabFolder().getSelection());
        select("people");
        window.showCollectionStatistics();
        // The statistics tab's content composite holds its table as the second child.
        Table stats = (Table) ((Composite) window.getTabFolder().getSelection().getControl()).getChildren()[1];
        // The Value cell in the row whose Field is count gives the 3 documents of people.
        assertEquals("3", rows(stats, "Value").get(rows(stats, "Field").indexOf("count")));
        node().currentOperations.show();
        Table operations = (Table) ((Composite) window.getTabFolder().getSelection().getControl()).getChildren()[1];
        // The operations view lists the currentOp command itself, as the server reports it for the
        // request that fetched the list.
        assertEquals(List.of("{\"currentOp\": NumberInt(1)}"), rows(operations, "command"));
        // The profiler asks for confirmation before it opens; Yes is queued ahead of the click.
        onDialog(MessageDialog.class, d -> press(d, "Yes"));
        click("Query Profiler");
        Composite profiler = (Composite) window.getTabFolder().getSelection().getControl();
        assertEquals(0, ((Table) profiler.getChildren()[1]).getItemCount());
        // A find through the driver gives the profiler exactly one operation to record.
        shop.getCollection("people").find(new Document("age", 30)).first();
        // Firing the first child's selection reloads the profiler table with that find.
        profiler.getChildren()[0].notifyListeners(SWT.Selection, new Event());
        Table entries = (Table) profiler.getChildren()[1];
        assertEquals(List.of("find"), rows(entries, "op"));
        assertEquals(List.of("shop.people"), rows(entries, "ns"));
    }

    @Test
    void exportsAndPastesFromTheCollectionMenu(@TempDir Path folder) throws Exception {
        // The wizard's default path is the temp folder, so the export file is written where the
        // test looks for it.
        DataManager.getInstance().getSettings().set("defaultPath", folder.toString());
        select("people");
        onDialog(WizardDialog.class, d -> {
            // Steps through pages until Finish is enabled, however many pages the wizard has.
            while (!button(d, "Finish").isEnabled()) {
                press(d, "Next >");
            }
            press(d, "Finish");
        });
        click("Export Collection...");
        Path file = folder.resolve("people.json");
        // The export completes in the background; the wait lasts until the file exists and holds
        // the quoted name "c" of the third document.
        waitUntil(() -> Files.exists(file) && read(file).contains("\"c\""));
        click("Copy Collection");
        client.getDatabase("archive").getCollection("old").insertOne(new Document());
        // The tree is refreshed, so the new archive database and its old collection appear and can
        // be selected.
        node().refresh();
        window.getTreeViewer().setSelection(new StructuredSelection(new ConnectionNode.Collection(new ConnectionNode.Database(node(), "archive"), "old")), true);
        // Queued for the dialog that the paste opens.
        onDialog(app.utils.export.ExportDialog.class, d -> press(d, "OK"));
        click("Paste shop.people");
        // The paste copies people's 3 documents into archive in the background, so the count is
        // polled.
        waitUntil(() -> client.getDatabase("archive").getCollection("people").countDocuments() == 3);
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // An unreadable file reads as empty, so the wait in the export test retries instead of
            // failing while the file is being written.
            return "";
        }
    }
}
