/*
 * Drives ReschemaTool inside the main window against a MongoStandIn server seeded with
 * PipelineTest's two orders. The tests cover extracting an array and running the steps, the
 * add-field and change-type dialogs, and saving and loading steps. Opening a JFace dialog blocks
 * until it closes, so each test calls onDialog with its button presses before the call that opens
 * the dialog. Each test gets a fresh main window and tool tab, while the server, connection and
 * settings home are shared by the class and closed after all tests.
 */
package t3.eldanex.gui.pipeline;

import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.waitUntil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.MainWindow;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import stubs.MongoStandIn;
import t3.eldanex.gui.fieldtype.AddFieldDialog;
import t3.eldanex.gui.fieldtype.ChangeTypeDialog;
import t3.eldanex.gui.reschema.model.FieldModel;
import t3.eldanex.gui.transform.ChangeTypeOperation;
import t3.eldanex.gui.transform.ExtractArrayOperation;
import t3.eldanex.gui.transform.InsertRelationshipOperation;
import t3.eldanex.gui.transform.Operation;
import t3.utils.connman.Connection;
import t3.utils.settings.AppSettings;

/** The tool opened on shop.orders of the stand-in, as the collection menu opens it. */
class ReschemaToolTest {
    @TempDir
    static Path home;
    static MongoStandIn server;
    static Connection connection;
    /**
     * Reassigned in open before every test to the tool in the selected tab.
     */
    ReschemaTool tool;

    @BeforeAll
    static void start() {
        // The settings home points at the class's temporary folder before reload, and the server
        // URI is stored in settings before the connection is made.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        server = new MongoStandIn(0);
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        connection = new Connection("test", server.getUri());
        connection.getClient().getDatabase("shop").getCollection("orders").insertMany(PipelineTest.orders().stream().map(Document::new).toList());
    }

    @AfterAll
    static void stop() {
        connection.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        MainWindow.start();
        // The tool is taken from the selected tab, which after open is the one just opened.
        ReschemaTool.open(connection, "shop", "orders");
        tool = (ReschemaTool) MainWindow.getInstance().getTabFolder().getSelection().getControl();
    }

    @AfterEach
    void close() {
        // Disposing the shell after each test lets the next test start a new main window.
        MainWindow.getShell().dispose();
    }

    @Test
    void runWritesOrdersAndTheirItems() throws Exception {
        // Selecting the items node of the target document tells extractArray which field to move
        // out.
        tool.targetPanel.getViewer().setSelection(new StructuredSelection(tool.targetPanel.getDocument().getChild("items")));
        // The input dialog is accepted as it is. The choice 'In place of each element' puts a key
        // for each element into the order's items array, giving [0, 1] and [2] below.
        onDialog(InputDialog.class, d -> press(d, "OK"));
        onDialog(MessageDialog.class, d -> press(d, "In place of each element"));
        tool.extractArray();
        tool.run();
        // The run finishes asynchronously, so the test waits until it is finished and the log
        // widget shows the complete log.
        waitUntil(() -> tool.running.isFinished() && tool.log.getText().equals(tool.running.getLog()));
        // Output goes to database shop_reschema, and the extracted elements go to orders_items.
        List<Document> orders = connection.getClient().getDatabase("shop_reschema").getCollection("orders").find().into(new ArrayList<>());
        List<Document> items = connection.getClient().getDatabase("shop_reschema").getCollection("orders_items").find().into(new ArrayList<>());
        assertEquals(List.of(List.of(0, 1), List.of(2)), orders.stream().map(o -> o.get("items")).toList());
        // Here the keys run 0, 1, 2 across both orders, one per element, unlike the per-document
        // keys in PipelineTest's extract.
        assertEquals(List.of(0, 1, 2), items.stream().map(i -> i.get("items_foreignKey")).toList());
        assertEquals(List.of("a", "b", "c"), items.stream().map(i -> i.get("extractedValue", Document.class).get("sku")).toList());
        assertTrue(tool.log.getText().contains("3 documents written to shop_reschema.orders_items"), tool.log.getText());
    }

    @Test
    void addFieldRefusesAnEmptyOrTakenName() {
        // OK must stay disabled while the name is empty or equal to an existing field such as
        // total, with the reason in the first CLabel, and become enabled for the new name note.
        onDialog(AddFieldDialog.class, d -> {
            assertFalse(button(d, "OK").isEnabled());
            Text name = widgets(d.getShell(), Text.class).get(0);
            name.setText("total");
            assertFalse(button(d, "OK").isEnabled());
            assertTrue(widgets(d.getShell(), CLabel.class).get(0).getText().contains("'total' already exists"));
            name.setText("note");
            assertTrue(button(d, "OK").isEnabled());
            press(d, "OK");
        });
        tool.addField();
        // A field added without choosing a type comes out as STRING.
        assertEquals(FieldType.STRING, tool.targetPanel.getDocument().getChild("note").getFieldType());
    }

    @Test
    void changeTypeConvertsTheStoredFallbackFromTheFieldsType() {
        // The dialog is built directly on a NUMBER_INT field named total with stored fallback 42.
        // In the handler, select alone sends no event, so Selection is fired to make the dialog
        // react to the type switch to STRING.
        ChangeTypeDialog dialog = new ChangeTypeDialog(MainWindow.getShell(), new FieldModel(new DocumentNode("total", FieldType.NUMBER_INT, 12), 42), "total", Map.of());
        onDialog(ChangeTypeDialog.class, d -> {
            Combo type = widgets(d.getShell(), Combo.class).get(0);
            type.select(List.of(type.getItems()).indexOf(FieldType.STRING.getDescription()));
            type.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
            press(d, "OK");
        });
        // open returns only after the handler has pressed OK, so its result is Window.OK.
        assertEquals(Window.OK, dialog.open());
        assertEquals(FieldType.STRING, dialog.getSelectedType());
        // The stored fallback 42 must come back converted to the text '42' for the new STRING
        // type.
        assertEquals("42", dialog.getFallbackValue());
    }

    @Test
    void stepsSavedAndLoaded(@TempDir Path folder) throws Exception {
        // Unwinding the source document's items field adds a second target, so targets 0 and 1 are
        // used as the orders and items collections.
        tool.sourcePanel.getViewer().setSelection(new StructuredSelection(tool.sourcePanel.getDocument().getChild("items")));
        onDialog(InputDialog.class, d -> press(d, "OK"));
        tool.unwind();
        CollectionInfo orders = tool.targetsPanel.getTargets().get(0), items = tool.targetsPanel.getTargets().get(1);
        // Three more steps are added directly to the list, so the saved file also holds
        // relationship, change-type with a long fallback, and extract steps besides the unwind.
        tool.operations.addAll(List.of(new InsertRelationshipOperation("orders_key", orders, items),
                new ChangeTypeOperation(orders, "total", FieldType.NUMBER_LONG, 7L), new ExtractArrayOperation(orders, items, "customer", true)));
        tool.save(folder.resolve("steps.json"));
        // A second tool is opened on the same collection and loads the file.
        ReschemaTool.open(connection, "shop", "orders");
        ReschemaTool loaded = (ReschemaTool) MainWindow.getInstance().getTabFolder().getSelection().getControl();
        loaded.load(folder.resolve("steps.json"));
        // Equal toMap lists and equal targets show that every step and target was rebuilt as
        // saved. Running both step lists over the same targets must then give the same output.
        assertEquals(tool.operations.stream().map(Operation::toMap).toList(), loaded.operations.stream().map(Operation::toMap).toList());
        assertEquals(tool.targetsPanel.getTargets(), loaded.targetsPanel.getTargets());
        List<CollectionInfo> targets = tool.targetsPanel.getTargets();
        assertEquals(PipelineTest.run(tool.operations, targets, new ArrayList<>()), PipelineTest.run(loaded.operations, targets, new ArrayList<>()));
        // Three items documents, one per array element of the two orders, must carry a sku field.
        assertEquals(3, PipelineTest.run(loaded.operations, targets, new ArrayList<>()).get("items").stream().filter(d -> d.containsKey("sku")).count());
    }

    static Button button(Window dialog, String label) {
        // Button labels may contain '&' mnemonic markers, so these are removed before the label is
        // compared; orElseThrow fails when no button matches.
        return widgets(dialog.getShell(), Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst().orElseThrow();
    }

    static void press(Window dialog, String label) {
        // Firing Selection runs the button's listeners as a click would.
        button(dialog, label).notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
    }
}
