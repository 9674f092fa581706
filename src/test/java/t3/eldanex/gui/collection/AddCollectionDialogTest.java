/*
 * Drives the add-collection dialog on a MongoStandIn server and reads what the server stored
 * through a separate driver client. The class-wide setup points the app settings at a temporary
 * home and at the server's URI, and seeds shop.people so that a taken name exists. Each test
 * starts a fresh main window and uses its first connection node's connection. Scripted dialog
 * steps are registered with onDialog before the call that opens the dialog, and the static helpers
 * find widgets by label or button text and fire Selection events as a click would.
 */
package t3.eldanex.gui.collection;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.editor.controls.CodeEditor;
import t3.utils.settings.AppSettings;

class AddCollectionDialogTest {

    @TempDir
    static Path home;
    static MongoStandIn server;
    static MongoClient client;
    MainWindow window;
    Connection connection;

    @BeforeAll
    static void startServer() {
        // The URI is always read back from the server, so the settings and the client both follow
        // whatever address it serves on.
        server = new MongoStandIn(0);
        // The home property must be set before reload, so the settings read from then on come from
        // the temporary directory.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        // openWindow relies on this URI being the window's first connection node.
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        client = MongoClients.create(server.getUri());
        // Seeding people gives the checks test a taken name and makes the shop database exist
        // before any dialog opens.
        client.getDatabase("shop").getCollection("people").insertOne(new Document("n", 1));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void openWindow() {
        window = MainWindow.start();
        connection = window.getConnectionNodes().get(0).getConnection();
    }

    @AfterEach
    void closeWindow() {
        // Disposing the main shell ends this window, so the next test's start builds a new one.
        MainWindow.getShell().dispose();
    }

    @Test
    void createCollectionWithItsOptionsAndShowItInTheTree() {
        // The steps are registered first because the open call below does not return until the
        // dialog has closed.
        onDialog(AddCollectionDialog.class, dialog -> {
            Shell shell = dialog.getShell();
            field(shell, "Collection Name:", Text.class).setText("log");
            check(shell, "Create capped collection");
            field(shell, "Maximum size in bytes:", Text.class).setText("4096");
            field(shell, "Maximum number of documents:", Text.class).setText("10");
            // The first code editor's text is stored as storageEngine and the second as validator,
            // as the assertion below shows.
            widgets(shell, CodeEditor.class).get(0).setText("{ wiredTiger: { configString: \"block_compressor=zlib\" } }");
            widgets(shell, CodeEditor.class).get(1).setText("{ name: { $type: \"string\" } }");
            field(shell, "Validation Level:", Combo.class).setText("moderate");
            field(shell, "Validation Action:", Combo.class).setText("warn");
            field(shell, "Locale:", Combo.class).setText("fr");
            field(shell, "Strength:", Combo.class).setText("2");
            press(shell, "Create");
        });
        // open answers the name of the collection it created.
        assertEquals("log", AddCollectionDialog.open(MainWindow.getShell(), connection, "shop"));

        Document options = options("log");
        // Collation is taken out and compared as a Document; the combo text "2" arrives as the
        // number 2.
        Document collation = (Document) options.remove("collation");
        // Comparing the JSON text also checks that the keys come back in this order.
        assertEquals(Document.parse("{ capped: true, size: 4096, max: 10, storageEngine: { wiredTiger: { configString: "
                + "'block_compressor=zlib' } }, validator: { name: { $type: 'string' } }, validationLevel: 'moderate', "
                + "validationAction: 'warn' }").toJson(), options.toJson());
        assertEquals(new Document("locale", "fr").append("strength", 2), collation);
        // After creation the tree's selection is the new collection node.
        ConnectionNode.Collection shown = (ConnectionNode.Collection) window.getTreeViewer().getStructuredSelection().getFirstElement();
        assertEquals("shop.log", shown.database().name() + "." + shown.name());
    }

    @Test
    void offersAndCreatesTimeSeriesAndClusteredCollections() {
        onDialog(AddCollectionDialog.class, dialog -> {
            field(dialog.getShell(), "Collection Name:", Text.class).setText("weather");
            check(dialog.getShell(), "Create Time Series collection");
            field(dialog.getShell(), "Time Field:", Text.class).setText("ts");
            field(dialog.getShell(), "Meta Field:", Text.class).setText("sensor");
            field(dialog.getShell(), "Expire After Seconds:", Text.class).setText("60");
            press(dialog.getShell(), "Create");
        });
        assertEquals("weather", AddCollectionDialog.open(MainWindow.getShell(), connection, "shop"));
        onDialog(AddCollectionDialog.class, dialog -> {
            field(dialog.getShell(), "Collection Name:", Text.class).setText("events");
            check(dialog.getShell(), "Create clustered collection");
            field(dialog.getShell(), "Index Name:", Text.class).setText("byId");
            press(dialog.getShell(), "Create");
        });
        assertEquals("events", AddCollectionDialog.open(MainWindow.getShell(), connection, "shop"));

        // Granularity was never set in the dialog, yet the stored time-series options carry
        // 'seconds'.
        assertEquals(Document.parse("{ capped: false, expireAfterSeconds: 60, timeseries: { timeField: 'ts', metaField: 'sensor', "
                + "granularity: 'seconds' } }").toJson(), options("weather").toJson());
        // The clustered index is keyed on _id ascending and unique, with the name typed in the
        // dialog.
        assertEquals(Document.parse("{ capped: false, clusteredIndex: { key: { _id: 1 }, unique: true, name: 'byId' } }").toJson(), options("events").toJson());
    }

    @Test
    void checksRefuseEmptyOrTakenNamesNegativeSizesAndBadValidatorJson() {
        // Built directly with blocking off, so the test keeps control while the dialog is open and
        // can run its checks again after each edit.
        AddCollectionDialog dialog = new AddCollectionDialog(MainWindow.getShell(), connection, "shop");
        dialog.setBlockOnOpen(false);
        dialog.open();
        Shell shell = dialog.getShell();
        // With nothing typed, the name check is the one that refuses.
        assertEquals("Please enter a collection name.", refusal(dialog));
        field(shell, "Collection Name:", Text.class).setText("people");
        // "people" was inserted in startServer, so it counts as taken.
        assertTrue(refusal(dialog).contains("'people' already exists"));
        field(shell, "Collection Name:", Text.class).setText("log");
        check(shell, "Create capped collection");
        // A negative size is refused even though the name is now free.
        field(shell, "Maximum size in bytes:", Text.class).setText("-5");
        assertTrue(refusal(dialog).startsWith("Please enter a valid size. Valid range"));
        field(shell, "Maximum size in bytes:", Text.class).setText("4096");
        // An unclosed document in the second editor makes the validator JSON fail to parse.
        widgets(shell, CodeEditor.class).get(1).setText("{ name: ");
        assertTrue(refusal(dialog).startsWith("Validator contains invalid JSON"));
        // A failing validator also brings its own tab to the front.
        assertEquals("Validator", widgets(shell, CTabFolder.class).get(0).getSelection().getText());
        // Non-blocking, so the dialog must be closed by hand.
        dialog.close();
    }

    /** The options that listCollections shows for this collection of shop. */
    static Document options(String collection) {
        // Throws if no collection of that name is listed; answers the "options" subdocument of the
        // match.
        return client.getDatabase("shop").listCollections().into(new ArrayList<>()).stream()
                .filter(info -> info.get("name").equals(collection)).findFirst().orElseThrow().get("options", Document.class);
    }

    /** Runs the dialog's checks, which must fail, and answers the message they show. */
    static String refusal(AddCollectionDialog dialog) {
        // The message box answer is registered before validateInput runs, since the box shows
        // during the check.
        List<String> message = new ArrayList<>();
        onDialog(MessageDialog.class, box -> {
            // All label texts are joined, so a label without text adds nothing to the answer.
            widgets(box.getShell(), Label.class).forEach(label -> message.add(label.getText()));
            press(box.getShell(), "OK");
        });
        // The checks must refuse, otherwise the test fails here.
        assertFalse(dialog.validateInput());
        return String.join("", message);
    }

    /** The control after the label with this text. */
    static <W extends Control> W field(Shell shell, String label, Class<W> type) {
        // Throws if no label has exactly this text.
        Label found = widgets(shell, Label.class).stream().filter(l -> l.getText().equals(label)).findFirst().orElseThrow();
        List<Control> siblings = List.of(found.getParent().getChildren());
        // Relies on the field being created right after its label under the same parent; a
        // different control there throws ClassCastException.
        return type.cast(siblings.get(siblings.indexOf(found) + 1));
    }

    static Button button(Shell shell, String text) {
        // "&" marks a mnemonic in SWT button text, so "&Create" matches "Create".
        return widgets(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElseThrow();
    }

    static void press(Shell shell, String text) {
        // Runs the listeners without changing the button's own state.
        button(shell, text).notifyListeners(SWT.Selection, new Event());
    }

    /** Selects a radio button, the others of its group off, as a click does. */
    static void check(Shell shell, String text) {
        Button radio = button(shell, text);
        // setSelection does not unselect the other radios of a group, so each radio under the same
        // parent is set here, only the chosen one on.
        for (Control sibling : radio.getParent().getChildren()) {
            if (sibling instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) {
                b.setSelection(b == radio);
            }
        }
        // Only the chosen radio is notified, as with a click.
        radio.notifyListeners(SWT.Selection, new Event());
    }
}
