package t3.utils.export.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingUnit;
import app.utils.export.ExportFormat;
import app.utils.export.FileSource;
import stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.ui.wizard.options.ExportOptions;
import t3.utils.export.ui.wizard.options.ExportOptionsFactory;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.operations.OperationItem;
import t3.utils.settings.AppSettings;

class MaskedExportTest {
    @TempDir
    static Path home;
    static MongoStandIn server;
    static Connection connection;
    static MongoCollection<Document> people;
    static Shell shell;
    /**
     * The two rows differ in numeric type (Integer age for Alice, Long for Bob), so the output can
     * show that masking keeps each value's Java type; the dates and booleans exercise the other
     * maskers.
     */
    static final List<Document> PEOPLE = List.of(
            new Document("_id", 1).append("name", "Alice Smith").append("age", 30).append("born", new Date(641_520_000_000L)).append("vip", true),
            new Document("_id", 2).append("name", "Bob").append("age", 40L).append("born", new Date(0L)).append("vip", false));

    @BeforeAll
    static void start() {
        // The home property has to be set before reload, so that the settings come from the
        // temporary folder.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        server = new MongoStandIn(0);
        connection = new Connection("test", server.getUri());
        people = connection.getClient().getDatabase("hr").getCollection("people");
        // Each document is copied before insertion, so PEOPLE stays the reference that the
        // collection is compared with at the end.
        people.insertMany(PEOPLE.stream().map(Document::new).toList());
        shell = new Shell(Display.getDefault());
    }

    @AfterAll
    static void stop() {
        // Resources are released in the reverse order of their creation: shell, then connection,
        // then server.
        shell.dispose();
        connection.close();
        server.stop();
    }

    @Test
    void exportsMaskedValuesAndLeavesTheServerAlone(@TempDir Path folder) throws Exception {
        ExportOptions options = ExportOptionsFactory.create();
        options.sources.add(new CollectionSource(connection, "hr", "people"));
        ExportWizard wizard = new ExportWizard(options);
        AppWizardDialog dialog = new AppWizardDialog(shell, wizard);
        // create() builds the page controls, and widgets such as formatList exist only after this
        // call.
        dialog.create();
        try {
            wizard.formatPage.formatList.select(wizard.formatPage.formats.indexOf(ExportFormat.JSON_MONGOSH));
            dialog.showPage(wizard.maskingPage);
            List<MaskingUnit> units = wizard.maskingPage.tab.getUnits();
            // There is one masking unit per top-level field, in document order, and none for _id.
            assertEquals(List.of("name", "age", "born", "vip"), units.stream().map(u -> u.getNode().getFields().get(0)).toList());
            units.forEach(unit -> unit.setEnabled(true));
            // The first unit is "name". With count 2 its first two characters are kept, so "Alice
            // Smith" (11 characters) becomes "Al" plus 9 stars and "Bob" becomes "Bo*".
            units.get(0).getInfo().fromMap(Map.of("count", 2));
            dialog.showPage(wizard.targetPage);
            wizard.targetPage.folderText.setText(folder.toString());
            // The dialog is closed in the finally block whether or not finishing succeeds.
            assertTrue(wizard.performFinish());
        } finally {
            dialog.close();
        }
        // The export runs synchronously on the test thread, with an OperationItem whose callback
        // does nothing.
        new ExportTask(DataManager.getInstance(), wizard.getSelectedItems(), wizard.getOutputOptions(), "T3WizardDialog", "ExportTab")
                .run(new OperationItem("export", null, () -> {}));

        List<Document> exported = FileSource.fromPath(folder.resolve("people.json")).readDocuments();
        assertEquals(List.of("Al*********", "Bo*"), exported.stream().map(d -> d.get("name")).toList());
        // The ages change but keep their types: Alice's Integer becomes 33 and Bob's Long becomes
        // 44L.
        assertEquals(List.of(33, 44L), exported.stream().map(d -> d.get("age")).toList());
        assertEquals(List.of(false, true), exported.stream().map(d -> d.get("vip")).toList());
        // Rows are matched to PEOPLE by _id - 1, because ids 1 and 2 sit at list positions 0 and
        // 1.
        assertTrue(exported.stream().allMatch(d -> d.get("born") instanceof Date && !d.get("born").equals(PEOPLE.get(d.getInteger("_id") - 1).get("born"))));
        // The collection on the server must still equal the seed data, which shows that masking
        // touched only the exported copy.
        assertEquals(PEOPLE, people.find().into(new java.util.ArrayList<>()));
    }

    @Test
    void showsNoMaskingPageWhenTheSettingIsOff() {
        ExportOptions options = ExportOptionsFactory.create();
        // With showDataMasking false, addPages leaves maskingPage null and adds no more than three
        // pages.
        options.settings.showDataMasking = false;
        ExportWizard wizard = new ExportWizard(options);
        wizard.addPages();
        assertNull(wizard.maskingPage);
        assertFalse(wizard.getPageCount() > 3);
    }
}
