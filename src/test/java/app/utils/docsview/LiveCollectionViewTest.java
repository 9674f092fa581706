/*
 * Exercises the live collection view on the people collection: paging with the toolbar and the
 * page-size combo, long arrays shown 50 elements at a time, key order, queries built from the
 * selection, search, copy actions, following a reference, refresh, and cancelling a running
 * operation. Small helpers find toolbar items by label, press them only when enabled and then wait
 * for idle, and read the clipboard as text. Tests share view, people and window with the base
 * class and reassign view when a new tab opens.
 */
package app.utils.docsview;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import app.utils.document.ArrayNode;
import app.utils.document.DocumentModel;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.settings.AppSettings;
import t3.utils.preferences.store.AppPreferences;

class LiveCollectionViewTest extends ViewTestSupport {

    ToolItem item(String text) {
        // Throws when no toolbar item has this label, so a renamed button fails the test at once.
        return Arrays.stream(view.toolBar.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
    }

    void press(ToolItem item) {
        // A disabled item is never pressed; the assertion names it, where a silent press would do
        // nothing.
        assertTrue(item.isEnabled(), item.getText());
        item.notifyListeners(SWT.Selection, new Event());
        idle();
    }

    DocumentTreeView tree() {
        return view.resultsView.getTreeView();
    }

    String clipboard() {
        // Each read opens its own SWT clipboard and disposes it in finally, since it holds native
        // resources.
        Clipboard clipboard = new Clipboard(view.getDisplay());
        try {
            return (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    @Test
    void pagesThroughTheCollectionWithinItsBounds() {
        insertPeople(25);
        // The page size of 10 applies only while the view opens; finally restores 50 even if open
        // fails, and the open view keeps 10.
        AppSettings.getInstance().setProperty(AppPreferences.PAGE_SIZE, "10");
        try {
            open();
        } finally {
            AppSettings.getInstance().setProperty(AppPreferences.PAGE_SIZE, "50");
        }
        assertEquals(10, shown().size());
        assertEquals("Documents 1 to 10 of 25", status());
        // 25 documents at 10 per page give 1–10, 11–20 and 21–25; first and previous are disabled
        // on the first page, next and last on the last.
        assertFalse(item("|<").isEnabled() || item("<").isEnabled());
        press(item(">"));
        assertEquals("Documents 11 to 20 of 25", status());
        assertEquals(11, shown().get(0).getKeyedValue());
        press(item(">|"));
        assertEquals("Documents 21 to 25 of 25", status());
        assertFalse(item(">").isEnabled() || item(">|").isEnabled());
        press(item("<"));
        assertEquals("Documents 11 to 20 of 25", status());
        press(item("|<"));
        assertEquals("Documents 1 to 10 of 25", status());
        // The page-size combo is the one toolbar item carrying a control; choosing "All" shows all
        // 25 and disables next.
        Combo sizes = (Combo) Arrays.stream(view.toolBar.getItems()).filter(i -> i.getControl() != null).findFirst().orElseThrow().getControl();
        sizes.select(Arrays.asList(sizes.getItems()).indexOf("All"));
        sizes.notifyListeners(SWT.Selection, new Event());
        idle();
        assertEquals(25, shown().size());
        assertFalse(item(">").isEnabled());
    }

    @Test
    void browsesLongArraysKeyOrderAndExpansion() {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < 140; i++) {
            numbers.add(i);
        }
        people.insertOne(new Document("_id", 6).append("zeta", 1).append("numbers", numbers));
        open();
        ArrayNode array = (ArrayNode) document(6).getChild("numbers");
        ITreeContentProvider content = (ITreeContentProvider) tree().getViewer().getContentProvider();
        Object[] rows = content.getChildren(array);
        // 140 elements show as the first 50 plus one window row, whose label counts the 90 left
        // (140 − 50).
        assertEquals(51, rows.length);
        DocumentPageWindow more = (DocumentPageWindow) rows[50];
        assertEquals("(90 more...)", new TreeLabelProvider(null, null, null, false, null).getText(more));
        tree().getViewer().expandToLevel(array, 1);
        tree().getViewer().setSelection(new StructuredSelection(more));
        // Opening the window row shows 50 more: 100 elements plus a row for the remaining 40 makes
        // 101, and selection moves to element 50, the first new one.
        tree().getTree().notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(101, content.getChildren(array).length);
        assertEquals(array.getAt(50), tree().getSelectedNode());

        // Alphabetical order lists _id, numbers, zeta, unlike the inserted order _id, zeta,
        // numbers.
        tree().applyKeyOrder(SortOrder.Alphabetical);
        List<String> keys = Arrays.stream(content.getChildren(document(6))).map(n -> ((DocumentNode) n).getName()).toList();
        assertEquals(List.of("_id", "numbers", "zeta"), keys);

        // Expanded state and key order both survive a Refresh.
        tree().getViewer().expandToLevel(document(1).getChild("address"), 1);
        tree().expandNode(document(1).getChild("address"));
        press(widgets(view, Button.class).stream().filter(b -> b.getText().equals("Refresh")).findFirst().orElseThrow());
        assertTrue(tree().getViewer().getExpandedState(document(1).getChild("address")));
        assertEquals(SortOrder.Alphabetical, tree().getKeyOrder());

        // a standalone model keeps its own root row when the key order changes
        DocumentModel standalone = new DocumentModel(view, "one", List.of(document(1)), true);
        // A model built around a single document keeps that model as the only top row after the
        // key order changes.
        tree().setDocument(standalone);
        tree().applyKeyOrder(SortOrder.Natural);
        assertEquals(List.of(standalone), Arrays.stream(tree().getTree().getItems()).map(TreeItem::getData).toList());
    }

    void press(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
        idle();
    }

    @Test
    void queryShowsWhatMatchesAndSyntaxErrorsAreShown() {
        open();
        // The first Text in the view is the query field; age > 3 matches documents 4 and 5.
        Text query = widgets(view, Text.class).get(0);
        query.setText("{ age: { $gt: 3 } }");
        press(widgets(view, Button.class).stream().filter(b -> b.getText().equals("Find")).findFirst().orElseThrow());
        assertEquals(List.of(4, 5), shown().stream().map(DocumentRoot::getKeyedValue).toList());
        // A malformed query reports line and column in the status and leaves the previous two
        // results shown.
        view.runQuery("{ age: ");
        assertTrue(status().startsWith("Query error: ") && status().contains("at line 1, col"), status());
        assertEquals(2, shown().size());

        view.runQuery("");
        idle();
        tree().getViewer().setSelection(new StructuredSelection(List.of(document(2), document(3))));
        // Find by _id turns the selected documents into an $in query on _id; Find by Selected
        // Values builds an equality on the field's path and value.
        click("Find by _id");
        assertEquals("{ _id: { $in: [NumberInt(2),NumberInt(3)] } }", query.getText());
        assertEquals(2, shown().size());
        select(document(2).getChild("name"));
        click("Find by Selected Values");
        assertEquals("{ \"name\": \"p2\" }", query.getText());
        assertEquals(List.of(2), shown().stream().map(DocumentRoot::getKeyedValue).toList());
        select(document(2).getChild("name"));
        click("Copy as $set Update");
        assertEquals("{ $set: {\"name\": \"p2\" } }", clipboard());
    }

    @Test
    void searchIsGatedAndFindsMarksAndSelectsMatches() {
        // The name holds parentheses, and searching "x(" still counts 2 matches.
        people.insertOne(new Document("_id", 6).append("name", "x(1)"));
        open();
        // The toolbar's Find in Tree starts disabled, and showSearch(true, false) leaves the
        // search bar hidden.
        assertFalse(item("Find in Tree").isEnabled());
        tree().showSearch(true, false);
        assertFalse(tree().searchBar.isSearchVisible());

        assertEquals(2, tree().search("x(", false, false));
        DocumentNode match = document(6).getChild("name");
        assertTrue(match.isSearchMarked() || document(6).isSearchMarked());
        assertTrue(tree().selectSearchResult(1));
        assertEquals(match, tree().getSelectedNode());
        tree().getViewer().expandToLevel(document(6), 1);
        tree().applySearchResults(true);
        // The label provider renders the value as the plain text x(1).
        assertEquals("x(1)", new DocumentLabelProvider(true, view.labelSource).getStyledText(match).getString());

        tree().searchBar.show(true, true);
        // Typing into the search bar selects the first match, in document 2; the next match stays
        // in document 2, the only one holding p2.
        widgets(tree().searchBar, Text.class).get(0).setText("p2");
        assertEquals(document(2), tree().getSelectedNode().getDocumentRoot());
        tree().nextSearchMatch();
        assertEquals(document(2), tree().getSelectedNode().getDocumentRoot());
        assertTrue(tree().isSearchActive());
    }

    @Test
    void copiesWhatTheMenuAndShortcutsName() {
        ObjectId id = new ObjectId();
        people.insertOne(new Document("_id", id).append("name", "q").append("address", new Document("city", "c")));
        open();
        DocumentRoot doc = shown().stream().filter(r -> id.equals(r.getKeyedValue())).findFirst().orElseThrow();
        select(doc.getChild("name"));
        // As text gives the raw q; Copy Value gives the JSON-quoted "q"; Copy Field adds the name;
        // the path is dotted.
        click("Copy Value As Text");
        assertEquals("q", clipboard());
        click("Copy Value");
        assertEquals("\"q\"", clipboard());
        click("Copy Field");
        assertEquals("\"name\": \"q\"", clipboard());
        select(doc.getChild("address").getChild("city"));
        click("Copy Field Path");
        assertEquals("address.city", clipboard());
        select(doc.getChild("_id"));
        click("Copy ObjectId Date");
        // The copied date is compared with the ObjectId's creation time after stripping ".000Z"
        // and "Z", so either form passes.
        assertEquals(id.getDate().toInstant().toString().replace("Z", ""), clipboard().replace(".000Z", "").replace("Z", ""));

        select(document(1).getChild("name"));
        Event ctrlC = new Event();
        ctrlC.keyCode = 'c';
        // MOD1 is Ctrl on most platforms and Command on macOS; Ctrl+C on the tree copies the
        // selected value as text.
        ctrlC.stateMask = SWT.MOD1;
        tree().getTree().notifyListeners(SWT.KeyDown, ctrlC);
        assertEquals("p1", clipboard());
    }

    @Test
    void followsAReferenceIntoItsCollection() {
        ObjectId orderId = new ObjectId();
        // The second order has no _id, so the driver assigns one; only the referenced order must
        // appear.
        client.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("_id", orderId).append("item", "book"), new Document("item", "pen")));
        people.insertOne(new Document("_id", 6).append("order", orderId));
        open();
        select(document(6).getChild("order"));
        onDialog(FollowReferenceDialog.class, d -> {
            // The collection combo fills later, so the handler waits for items before choosing
            // orders.
            waitUntil(() -> widgets(shellOf(d), Combo.class).get(1).getItemCount() > 0);
            widgets(shellOf(d), Combo.class).get(1).setText("orders");
            press(d, "Go to");
        });
        click("Follow Reference...");
        // The followed reference opens in a new tab, so view is switched to that tab's control.
        view = (LiveCollectionView) window.getTabFolder().getSelection().getControl();
        idle();
        assertEquals("shop.orders", window.getTabFolder().getSelection().getText());
        assertEquals(List.of(orderId), shown().stream().map(DocumentRoot::getKeyedValue).toList());
    }

    @Test
    void refreshesOnFocusByButtonAndForOneDocumentAndCancels() throws Exception {
        open();
        DocumentNode name = document(1).getChild("name");
        // setValue changes only the local node; after a FocusIn the expanded row still shows the
        // local text.
        name.setValue("changed here");
        tree().getTree().notifyListeners(SWT.FocusIn, new Event());
        TreeItem first = tree().getTree().getItem(0);
        tree().getViewer().expandToLevel(document(1), 1);
        assertTrue(Arrays.stream(first.getItems()).anyMatch(i -> i.getText(1).equals("changed here")));

        people.updateOne(new Document("_id", 1), new Document("$set", new Document("name", "server")));
        select(document(1));
        // Refresh Document reloads the selected document from the server; reload does the same for
        // the other documents.
        click("Refresh Document");
        assertEquals("server", document(1).getChild("name").getValue());
        people.updateOne(new Document("_id", 2), new Document("$set", new Document("name", "server 2")));
        view.reload();
        idle();
        assertEquals("server 2", document(2).getChild("name").getValue());

        CountDownLatch never = new CountDownLatch(1);
        boolean[] applied = new boolean[1];
        // The task waits on a latch that is never released, so it runs until cancelled;
        // runOperation returns true and the view is locked.
        assertTrue(view.runOperation("Wait", () -> { never.await(); return 1; }, r -> applied[0] = true, e -> applied[0] = true));
        assertTrue(view.isLocked());
        press(item("Cancel"));
        assertEquals("Operation cancelled", status());
        assertFalse(view.isLocked() || item("Cancel").isEnabled());
        // After Cancel neither the result nor the error callback ran, and the latch count stayed
        // 1, so the wait was not released.
        waitUntil(() -> never.getCount() == 1 && !applied[0]);
        assertNotNull(view.getQuery());
    }
}
