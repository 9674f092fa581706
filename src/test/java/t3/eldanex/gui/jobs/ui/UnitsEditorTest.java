/*
 * Drives the units editor end to end through the main window. A job gets one unit for each
 * collection of the shop database on a MongoStandIn server, and each unit's target and script are
 * typed into its panel. The job is then saved to a file, loaded back, opened in a second editor
 * and copied with new ids. The settings home and the server are static and set up once for the
 * class, and the server is seeded with exactly two collections, which is why describe expects two
 * units.
 */
package t3.eldanex.gui.jobs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import stubs.MongoStandIn;
import t3.eldanex.gui.jobs.model.IndexedUnit;
import t3.eldanex.gui.jobs.model.ScriptJob;
import t3.eldanex.gui.jobs.model.ScriptUnit;
import t3.utils.settings.AppSettings;

class UnitsEditorTest {

    /**
     * Static so the same temporary folder serves as the settings home for the whole class;
     * startServer sets it before AppSettings.reload.
     */
    @TempDir
    static Path home;
    static MongoStandIn server;

    @BeforeAll
    static void startServer() {
        // Port 0 is passed, and the real address is read back later through getUri.
        server = new MongoStandIn(0);
        // The home property is set before reload so settings are read from and written to the
        // temporary folder; the server URI is stored afterwards.
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
        // Inserting one document creates each collection, so both collections exist when the
        // database's collections are listed.
        try (MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            client.getDatabase("shop").getCollection("users").insertOne(new Document("n", 2));
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void jobBuiltFromTwoCollectionsIsSavedAndLoadedWithItsUnitsAndTargetErrors() throws Exception {
        MainWindow window = MainWindow.start();
        try {
            ConnectionNode node = window.getConnectionNodes().get(0);
            // Picks the shop database by name; orElseThrow fails the test if it is not listed.
            ConnectionNode.Database shop = node.getDatabases().stream().filter(d -> d.name().equals("shop")).findFirst().orElseThrow();
            UnitsEditor editor = ScriptJobMenu.open(window.getTabFolder(), window.getTreeViewer(), new ScriptJob(UUID.randomUUID()), "job");
            // For each collection, the test selects it in the tree and fires the first toolbar
            // item, which gives one unit per collection, so rows 0 and 1 follow the order
            // getCollections returns.
            for (ConnectionNode.Collection collection : node.getCollections(shop)) {
                window.getTreeViewer().setSelection(new StructuredSelection(collection));
                editor.toolbar.bar.getItem(0).notifyListeners(SWT.Selection, new Event());
            }
            edit(editor, 0, home.resolve("out/first.txt").toString(), "db.orders.find()");
            // Row 1 targets the home folder itself, so column 2 of its table row must show '<home>
            // is a folder'. Row 0 targets a file inside an out folder that does not exist yet.
            edit(editor, 1, home.toString(), "db.users.count()");
            assertEquals(home + " is a folder", editor.toolbar.unitsTable.getTable().getItem(1).getText(2));

            Path file = home.resolve("job.xml");
            editor.save(file);
            // Saving has created the missing out folder of row 0's target path.
            assertTrue(Files.isDirectory(home.resolve("out")));
            ScriptJob loaded = UnitsEditor.load(file);
            // The loaded job must match the edited one in ids, numbers, scripts, paths, labels,
            // target validity and error text, including row 1's folder error.
            assertEquals(describe(editor.getJob()), describe(loaded));
            // Opening the loaded job in a second editor must give the same three cell texts in
            // every row.
            assertEquals(rows(editor), rows(ScriptJobMenu.open(window.getTabFolder(), window.getTreeViewer(), loaded, "loaded")));
            ScriptJob copy = loaded.copyWithNewIds();
            assertNotEquals(((ScriptUnit) loaded.getUnits().get(0)).getUnitId(), ((ScriptUnit) copy.getUnits().get(0)).getUnitId());
            // The copy has new unit ids, so index 0 of each description is skipped, and elements 1
            // to 6 must still match.
            assertEquals(describe(loaded).get(0).subList(1, 7), describe(copy).get(0).subList(1, 7));
        } finally {
            // Disposing the shell in finally closes the window even when an assertion fails.
            MainWindow.getShell().dispose();
        }
    }

    private static void edit(UnitsEditor editor, int row, String target, String script) {
        // The unit's panel is the control of its tab item, and children 1 and 3 are used as the
        // target and script text fields, so this depends on the order of widgets in that panel.
        Composite panel = (Composite) ((IndexedUnit) editor.toolbar.unitsTable.getElementAt(row)).getTabItem().getControl();
        ((Text) panel.getChildren()[1]).setText(target);
        ((Text) panel.getChildren()[3]).setText(script);
    }

    private static List<List<Object>> describe(ScriptJob job) {
        List<List<Object>> units = new ArrayList<>();
        for (Object o : job.getUnits()) {
            ScriptUnit unit = (ScriptUnit) o;
            // Seven values per unit in a fixed order; index 0 is the id, which the copy comparison
            // leaves out.
            units.add(List.of(unit.getUnitId(), unit.getUnitNumber(), unit.getScript(), unit.getTargetFilePath(),
                    unit.getLabel().getDescription(), unit.getTarget().isValid(), unit.getTarget().getErrorMessage()));
        }
        // Every job described here must have exactly two units, one for each seeded collection.
        assertEquals(2, units.size());
        return units;
    }

    private static List<String> rows(UnitsEditor editor) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : editor.toolbar.unitsTable.getTable().getItems()) {
            // Joins the first three cell texts with '|', so that each row compares as one string.
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
        }
        return rows;
    }
}
