package app.docs.compare.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfigData;
import app.compare.DocumentPairLoader;
import app.compare.FieldMatchList;
import app.compare.KeyValueMap;
import app.compare.SyncRun;
import app.sync.CollectionSync;
import app.utils.document.DiffState;
import app.utils.document.DocumentRoot;
import stubs.MongoStandIn;
import t3.data.docs.model.ComparisonPair;
import t3.utils.bson.DocumentConverter;
import testsupport.SwtTestSupport;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.settings.AppSettings;

/** The comparison as the collection menu opens it, after the licence check, on the stand-in. */
class CompareWindowTest {
    static MongoStandIn server;
    static MongoClient client;
    static Connection connection;
    /**
     * Each test runs on a new instance, so every test gets its own parent shell, which is disposed
     * after it.
     */
    Shell shell = new Shell(Display.getDefault());

    @BeforeAll
    static void start() throws Exception {
        server = new MongoStandIn(0);
        // A fresh temporary home keeps the saved launch configuration out of the user's settings.
        System.setProperty(AppSettings.HOME_PROPERTY, Files.createTempDirectory("compare").toString());
        AppSettings.reload();
        client = MongoClients.create(server.getUri());
        connection = new Connection("local", server.getUri());
        // The connection is registered with the connection manager so the comparison can find it,
        // and it is removed again after all tests.
        ConnectionManager.getInstance().add(connection);
    }

    @AfterAll
    static void stop() {
        ConnectionManager.getInstance().remove(connection);
        client.close();
        server.stop();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    static MongoCollection<Document> collection(String name) {
        return client.getDatabase("shop").getCollection(name);
    }

    static void fill(String name, Document... docs) {
        // Dropping first means each test starts with exactly the documents it passes in.
        collection(name).drop();
        collection(name).insertMany(List.of(docs));
    }

    static Set<Document> contents(String name) {
        // Collecting into a set makes the comparison of both collections independent of document
        // order.
        return new HashSet<>(collection(name).find().sort(Sorts.ascending("_id")).into(new java.util.ArrayList<>()));
    }

    @Test
    void comparesThenSyncsTheTargetToTheSource() {
        // Id 1 is identical in both, id 2 differs only in "y" against "Y", id 5 differs in the
        // nested city, id 3 exists only in "a" and id 4 only in "b". That gives the counts 1, 2, 1
        // and 1 asserted below.
        fill("a", new Document("_id", 1).append("name", "x"), new Document("_id", 2).append("name", "y").append("n", 2),
                new Document("_id", 3).append("name", "z"), new Document("_id", 5).append("address", new Document("city", "c1")));
        fill("b", new Document("_id", 1).append("name", "x"), new Document("_id", 2).append("name", "Y").append("n", 2),
                new Document("_id", 4).append("name", "w"), new Document("_id", 5).append("address", new Document("city", "c2")));

        // The launch dialog's handler is registered before open, so it fills in target "b" and
        // presses Compare when the dialog appears.
        onDialog(SyncLaunchDialog.class, d -> {
            d.target.collection.setText("b");
            press(d, "Compare");
        });
        SyncLaunchDialog.open(shell, connection, "shop", "a");
        SyncMainWindow window = windowOpen();
        SyncHost host = window.host;
        // A new launch dialog loads the saved configuration, which must equal the one the window
        // is running with.
        assertEquals(window.host.getConfig(), new SyncLaunchDialog(shell).saved);
        waitUntil(() -> window.run != null && !host.loading && !host.sourceNodes.isEmpty());

        assertEquals("Source documents: 4, target documents: 4. Identical: 1, differing: 2, source only: 1, target only: 1, "
                + "keys with several documents: 0", CollectionSync.describe(window.run));
        // The identical document has no row. The two differing documents come first, then the
        // source-only one, then a row for the target-only document on the source side.
        assertEquals(List.of(DiffState.DIFFERING_SOURCE_SIDE, DiffState.DIFFERING_SOURCE_SIDE, DiffState.SOURCE_ONLY_SOURCE_SIDE,
                DiffState.TARGET_ONLY_SOURCE_SIDE), host.sourceNodes.stream().map(DocumentRoot::getDiffState).toList());
        assertEquals(DiffState.DIFFERING_SOURCE_SIDE, host.sourceNodes.get(0).getChild("name").getDiffState());
        // The target-only row on the source side has no source document, so it carries this
        // placeholder name.
        assertEquals("No source document matched", host.sourceNodes.get(3).getName());

        // a field expanded in a pane leaves its document's field count as it is
        DocumentRoot five = host.sourceNodes.get(1);
        // Document 5 has "_id" and "address", which gives "{ 2 fields }" before and after its
        // nested field is expanded.
        String fields = five.toString();
        Event expand = new Event();
        expand.item = host.sourcePane.getTreeViewer().testFindItem(five.getChild("address"));
        host.sourcePane.getTreeViewer().getTree().notifyListeners(SWT.Expand, expand);
        assertEquals("{ 2 fields }", fields);
        assertEquals(fields, five.toString());

        // the target-only document, selected on the target side, is synced to the source
        DocumentRoot targetOnly = host.targetNodes.get(3);
        // The target-only document 4 is selected on the target side, and that pane is made active
        // so the action below acts on it.
        host.targetPane.getTreeViewer().setSelection(new StructuredSelection(targetOnly));
        host.activePane = host.targetPane;
        onDialog(RetainIdDialog.class, d -> press(d, "Synchronize"));
        host.backButton.notifyListeners(SWT.Selection, new Event());
        // Collection "a" grows from 4 to 5 documents once document 4 is copied in. The comparison
        // then reruns, so the test waits for a new run object as well.
        waitUntil(() -> collection("a").countDocuments() == 5);
        SyncRun before = window.run;
        waitUntil(() -> window.run != before && !host.loading);

        onDialog(SyncDialog.class, d -> press(d, "Synchronize"));
        // The sync dialog's handler is already registered, so Sync All is confirmed without
        // blocking. Afterwards both collections hold the same documents and the new run finds no
        // differences.
        click(window, "Sync All...");
        SyncRun synced = window.run;
        waitUntil(() -> window.run != synced && !host.loading);
        assertEquals(contents("a"), contents("b"));
        assertEquals(0, window.run.getDifferences().size() + window.run.getSourceOnly().size() + window.run.getTargetOnly().size());
    }

    @Test
    void matchesOnFieldsWithSeveralDocumentsToAKey() {
        // Matching is on "k" and "e" instead of "_id". Key k=1 holds two source documents against
        // one target document, and id 3 has e set to null where id 12 has no "e" field.
        fill("a", new Document("_id", 1).append("k", 1).append("v", "p"), new Document("_id", 2).append("k", 1).append("v", "q"),
                new Document("_id", 3).append("k", 2).append("e", null));
        fill("b", new Document("_id", 11).append("k", 1).append("v", "q"), new Document("_id", 12).append("k", 2));
        ComparisonConfigData config = new ComparisonConfigData(new CollectionConfig(connection.getId(), "shop", "a", "{}", "{}"),
                new CollectionConfig(connection.getId(), "shop", "b", "{}", "{}"), false, SyncLaunchDialog.fields("k, e"),
                CompareMode.ALL_FIELDS, null, null);
        SyncRun run = new CollectionSync().runSync(config, client, client);
        KeyValueMap group = (KeyValueMap) run.getMatches().iterator().next();
        // With null treated as missing, id 3 pairs with id 12, so nothing is source-only. The k=1
        // key forms a single group with source ids {1, 2} and target id {11}.
        assertEquals(List.of(1, Set.of(1, 2), Set.of(11), 1L, Set.of()),
                List.of(run.getMatches().size(), group.getSourceSet(), group.getTargetSet(), run.getMatchedCount(), run.getSourceOnly()));
        config.setTreatNullAsMissing(false);
        SyncRun strict = new CollectionSync().runSync(config, client, client);
        // Without that option, a null "e" no longer matches a missing one, so nothing pairs: id 3
        // becomes source-only and id 12 target-only.
        assertEquals(List.of(0L, Set.of(3), Set.of(12)), List.of(strict.getMatchedCount(), strict.getSourceOnly(), strict.getTargetOnly()));

        SyncMainWindow window = new SyncMainWindow(shell);
        window.setData(group);
        window.setSourceConnection(connection);
        window.setTargetConnection(connection);
        window.setCompareSpec(config);
        window.open();
        MatchSelectionPanel panel = window.matchPanel;
        waitUntil(() -> !panel.loading && !panel.sourceNodes.isEmpty());
        // The group's first source document has a "v" that differs from the target's "q".
        assertEquals(DiffState.DIFFERING_SOURCE_SIDE, panel.sourceNodes.get(0).getChild("v").getDiffState());
        Combo source = widgets(panel, Combo.class).get(0);
        // Choosing the second source entry in the first combo and notifying its listeners reloads
        // the panel. The entry chosen has a "v" identical to the target's.
        source.select(1);
        source.notifyListeners(SWT.Selection, new Event());
        waitUntil(() -> !panel.loading && panel.sourceNodes.get(0).getChild("v").getDiffState() == DiffState.IDENTICAL);
        window.close();
    }

    @Test
    void configsDifferInEachSetting() {
        CollectionConfig a = new CollectionConfig(connection.getId(), "shop", "a", "{}", "{}");
        assertNotEquals(a, new CollectionConfig(connection.getId(), "shop", "a", "{}", "{\"name\": 1}"));
        ComparisonConfigData config = new ComparisonConfigData(a, a, true, null, CompareMode.ALL_FIELDS, null, null);
        // Each change alters a single setting on a copy, so each assertion shows that equals takes
        // that setting into account.
        List<Consumer<ComparisonConfigData>> changes = List.of(c -> c.setMatchOnId(false), c -> c.setCompareFloatsWithTolerance(true),
                c -> c.setFloatComparisonTolerance(0.5), c -> c.setTreatNullAsMissing(false));
        for (Consumer<ComparisonConfigData> change : changes) {
            ComparisonConfigData changed = config.copy();
            change.accept(changed);
            assertNotEquals(config, changed);
        }
    }

    @Test
    void labelProvidersPaintNodesWithoutAnIgnoredList() {
        DocumentRoot root = DocumentConverter.toDocumentRoot(new Document("_id", 1));
        root.replaceDiffState(DiffState.DIFFERING_SOURCE_SIDE);
        // The colours must be initialised before differingColour is read, or the expected value
        // would not be set.
        DiffState.initColours();
        Color differing = DiffState.differingColour;
        FieldMatchList keys = new FieldMatchList();
        // All three providers are built with a null ignored list and must still paint a differing
        // node in the differing colour.
        assertEquals(differing, new MatchLabelProvider(keys, CompareMode.ALL_FIELDS, null, null).getBackground(root));
        assertEquals(differing, new CompactMatchLabelProvider(keys, CompareMode.ALL_FIELDS, null, null).getBackground(root));
        assertEquals(differing, new StyledDocumentLabelProvider(null, keys, CompareMode.ALL_FIELDS, null, null).getBackground(root));
    }

    @Test
    void loadingAPairFailsWhenTheFilterOrTheReadFails() {
        DocumentPairLoader loader = new DocumentPairLoader(null);
        CollectionConfig good = new CollectionConfig(connection.getId(), "shop", "a", "{}", "{}");
        // The first filter is malformed JSON and the second uses an unknown operator. Both must
        // make loadPair throw rather than return an empty pair.
        for (String filter : List.of("{\"name\": ", "{\"name\": {\"$nosuch\": 1}}")) {
            CollectionConfig bad = new CollectionConfig(connection.getId(), "shop", "a", filter, "{}");
            ComparisonPair pair = new ComparisonPair(DiffState.IDENTICAL, good, bad, 1, 1);
            assertThrows(RuntimeException.class, () -> loader.loadPair(pair, connection.getClient(), connection.getClient()));
        }
    }

    static SyncMainWindow windowOpen() {
        // The comparison window is found through the shell whose data is a SyncMainWindow, since
        // the launch dialog opens it without returning it.
        for (Shell s : Display.getDefault().getShells()) {
            if (s.getData() instanceof SyncMainWindow w) {
                return w;
            }
        }
        throw new AssertionError("no comparison window");
    }

    static void click(SyncMainWindow window, String text) {
        for (ToolBar bar : widgets(window.getShell(), ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                // Tool items are matched by their exact text, so a label change makes this throw
                // an AssertionError naming the text.
                if (text.equals(item.getText())) {
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        throw new AssertionError(text);
    }

    /** The compare and sync runs may take longer than the other tests' waits. */
    static void waitUntil(BooleanSupplier condition) {
        // Fifteen seconds applies to every wait in this class, including the window and panel
        // loads.
        SwtTestSupport.waitUntil(condition, 15_000);
    }

    static void press(Object dialog, String label) {
        // The ampersand mnemonic markers are stripped so labels can be given as they read on
        // screen.
        widgets(((Window) dialog).getShell(), Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst()
                .orElseThrow().notifyListeners(SWT.Selection, new Event());
    }
}
