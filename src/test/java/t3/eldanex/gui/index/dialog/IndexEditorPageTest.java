/*
 * Opens IndexEditorPage on a MongoStandIn server and scripts it from a display timer, because
 * opening the page does not return until it closes. One connection and one parent shell serve all
 * tests, and people in shop is seeded with a document holding a, b, title and body. The tests
 * build a compound unique index and a weighted text index through the page's widgets, then edit an
 * existing partial index, first its hidden flag alone and then sparse. Each time they read the
 * stored index back through the driver.
 */
package t3.eldanex.gui.index.dialog;

import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import stubs.MongoStandIn;
import t3.eldanex.gui.index.IndexDefinition;
import t3.eldanex.gui.index.IndexManager;
import t3.eldanex.gui.index.editor.WeightedFieldsDialog;
import t3.eldanex.gui.index.model.IndexOptionsValidator;
import t3.utils.connman.Connection;

/**
 * The index editor on the stand-in: creating a compound and a weighted text index, and editing
 * an index (hidden only, then another option).
 */
class IndexEditorPageTest {

    static MongoStandIn server;
    static Connection connection;
    static MongoCollection<Document> people;
    static Shell shell;

    @BeforeAll
    static void start() {
        server = new MongoStandIn(0);
        connection = new Connection(null, server.getUri());
        people = connection.getClient().getDatabase("shop").getCollection("people");
        people.insertOne(new Document("a", 1).append("b", 2).append("title", "x").append("body", "y"));
        // Shared parent for every editor the tests open; disposed in stop.
        shell = new Shell(Display.getDefault());
    }

    @AfterAll
    static void stop() {
        shell.dispose();
        connection.close();
        server.stop();
    }

    static Document index(String name) {
        // Answers null when no index has that name.
        return people.listIndexes().into(new ArrayList<>()).stream().filter(i -> name.equals(i.get("name"))).findFirst().orElse(null);
    }

    /** Opens the editor and, once it shows, hands it to the action; a failed action closes it. */
    static void edit(IndexDefinition index, Consumer<IndexEditorPage> action) {
        Display display = Display.getDefault();
        // An array so the timer's lambda can hand a failure back to the calling thread's code
        // after open returns.
        Throwable[] failure = new Throwable[1];
        // The timer fires once, inside the event loop of the open call below; the page must
        // already be showing by then.
        display.timerExec(20, () -> {
            for (Shell s : display.getShells()) {
                // JFace stores the window as its shell's data, which is how the page is found.
                if (s.getData() instanceof IndexEditorPage page) {
                    try {
                        action.accept(page);
                    } catch (Throwable t) {
                        failure[0] = t;
                        // Closing the page lets open return; the failure is then rethrown as an
                        // AssertionError so JUnit reports it.
                        page.close();
                    }
                }
            }
        });
        IndexEditorPage.open(shell, connection, "shop", "people", index);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void addField(IndexEditorPage page, String field, String type) {
        page.fieldsPanel.fieldCombo.setText(field);
        // Picks the type by its visible label; the label must be one of the combo's items.
        page.fieldsPanel.indexTypeCombo.select(List.of(page.fieldsPanel.indexTypeCombo.getItems()).indexOf(type));
        // Fires the first item of the toolbar that also holds removeItem.
        page.fieldsPanel.removeItem.getParent().getItem(0).notifyListeners(SWT.Selection, new Event());
    }

    /** The Create or Save button. */
    static Button okButton(IndexEditorPage page) {
        // Found by the OK_ID stored as button data rather than by text, so it matches whether the
        // button reads Create or Save.
        return widgets(page.getShell(), Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().orElseThrow();
    }

    static void ok(IndexEditorPage page) {
        // On failure the page's error text becomes the assertion message.
        assertTrue(okButton(page).isEnabled(), page.errorLabel.getText());
        okButton(page).notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void createsCompoundAndWeightedTextIndexes() {
        edit(null, page -> {
            addField(page, "a", "1 (asc)");
            addField(page, "b", "-1 (desc)");
            page.nameText.setText("ab");
            page.uniqueButton.setSelection(true);
            page.uniqueButton.notifyListeners(SWT.Selection, new Event());
            // A negative TTL shows the expire-after message and disables the button; clearing the
            // field lifts both.
            page.ttlText.setText("-5");
            assertEquals(IndexOptionsValidator.expireAfterErrorMessage(), page.errorLabel.getText());
            assertFalse(okButton(page).isEnabled());
            page.ttlText.setText("");
            ok(page);
        });
        Document ab = index("ab");
        // Keys come back in the order the fields were added, with 1 and -1 as chosen.
        assertEquals(new Document("a", 1).append("b", -1), ab.get("key"));
        assertEquals(true, ab.get("unique"));

        edit(null, page -> {
            addField(page, "title", "text");
            // The weights dialog blocks the button press below, so its answer is queued on a
            // nested timer: only the body row is checked, then OK.
            Display.getDefault().timerExec(20, () -> {
                WeightedFieldsDialog dialog = (WeightedFieldsDialog) List.of(Display.getDefault().getShells()).stream()
                        .map(Shell::getData).filter(d -> d instanceof WeightedFieldsDialog).findFirst().orElseThrow();
                for (TableItem item : widgets(dialog.getShell(), Table.class).get(0).getItems()) {
                    item.setChecked(item.getText().equals("body"));
                }
                widgets(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals("OK"))
                        .findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
            });
            page.weightsButton.notifyListeners(SWT.Selection, new Event());
            Object weight = page.getIndex().getWeights().iterator().next();
            // Column 1 of the weights table holds the weight; applyEditorValue commits the typed
            // 10.
            page.weightsViewer.editElement(weight, 1);
            widgets(page.weightsViewer.getTable(), Text.class).get(0).setText("10");
            page.weightsViewer.applyEditorValue();
            ok(page);
        });
        Document text = index("title_text");
        // The key holds title alone and weights holds body alone, at 10.
        assertEquals(new Document("title", "text"), text.get("key"));
        assertEquals(new Document("body", 10), text.get("weights"));
    }

    @Test
    void savesAHiddenChangeByCollModAndOtherChangesByRecreating() throws Exception {
        Document partial = new Document("b", new Document("$gt", 1));
        people.createIndex(new Document("b", 1), new com.mongodb.client.model.IndexOptions().name("b_1").partialFilterExpression(partial));
        // Read back through IndexManager so the editor starts from what the server stored, partial
        // filter included.
        IndexDefinition b = IndexManager.list(connection, "shop", "people").stream().filter(i -> "b_1".equals(i.getName())).findFirst().orElseThrow();
        edit(b, page -> {
            page.hiddenButton.setSelection(true);
            page.hiddenButton.notifyListeners(SWT.Selection, new Event());
            ok(page);
        });
        assertEquals(true, index("b_1").get("hidden"));
        // A hidden-only edit keeps the partial filter.
        assertEquals(partial, index("b_1").get("partialFilterExpression"));

        IndexDefinition hidden = IndexManager.list(connection, "shop", "people").stream().filter(i -> "b_1".equals(i.getName())).findFirst().orElseThrow();
        assertTrue(hidden.isHidden());
        edit(hidden, page -> {
            // Unchecking hidden sends no event; only the sparse change is notified before saving.
            page.hiddenButton.setSelection(false);
            page.sparseButton.setSelection(true);
            page.sparseButton.notifyListeners(SWT.Selection, new Event());
            ok(page);
        });
        Document sparse = index("b_1");
        assertEquals(true, sparse.get("sparse"));
        // After this save the index is sparse, no longer hidden, and still has its partial filter.
        assertNull(sparse.get("hidden"));
        assertEquals(partial, sparse.get("partialFilterExpression"));
    }
}
