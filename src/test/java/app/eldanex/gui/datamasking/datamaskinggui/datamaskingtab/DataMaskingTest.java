/*
 * Tests data masking at two levels. The static mask helper runs one enabled MaskingUnit of a given
 * MaskingType over a single-field document through DataMaskingServices; each case pairs parameters
 * and an input with the expected output, including inputs of a type the masking type does not
 * handle, which come back unchanged. The shuffle test checks that values of one field move between
 * documents while the other fields stay in place. The last test builds a DataMaskingTab on a shell
 * to check its undo history, its context menu and the units it keeps in a file.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.Lists;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.CommandIds;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import t3.utils.masking.services.api.DataMaskingServices;
import t3.utils.settings.AppSettings;

class DataMaskingTest {
    @TempDir
    static Path home;
    /**
     * Built with no documents, because the mask calls below always pass their own documents.
     */
    static final DataMaskingServices SERVICES = new DataMaskingServices(List.of());

    @BeforeAll
    static void settings() {
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
    }

    /** The value of v masked by one enabled unit of the rule. */
    static Object mask(MaskingType type, Map<String, ?> parameters, Object value) {
        // The unit covers only the field v that the helper's document holds.
        MaskingUnit unit = new MaskingUnit(type, List.of("v"));
        unit.setEnabled(true);
        // Parameters left out of the map take the unit's defaults, as the cases with Map.of()
        // show.
        unit.getInfo().fromMap(parameters);
        // The masked value of v in the first and only result document.
        return SERVICES.mask(List.of(new Document("v", value)), List.of(unit), new MaskingSettings()).iterator().next().get("v");
    }

    @Test
    void masksStrings() {
        // count 2 keeps "Al", and each of the 3 remaining characters becomes "#".
        assertEquals("Al###", mask(MaskingType.SHOW_ONLY_FIRST_CHARACTERS, Map.of("count", 2, "mask", "#"), "Alice"));
        // Without a mask parameter the hidden characters become "*".
        assertEquals("***ce", mask(MaskingType.SHOW_ONLY_LAST_CHARACTERS, Map.of("count", 2), "Alice"));
        // A count of 5 on a 2-character string leaves nothing to mask.
        assertEquals("Al", mask(MaskingType.SHOW_ONLY_LAST_CHARACTERS, Map.of("count", 5), "Al"));
        assertEquals("n/a", mask(MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE, Map.of("value", "n/a"), "Alice"));
        // The regex matches each character that has one before it and an @ later, so the l, i, c
        // and e of alice become "*".
        assertEquals("a****@x.org", mask(MaskingType.MASK_STRING_BY_REGEX, Map.of("regex", "(?<=.)[^@](?=[^@]*@)", "replacement", "*"), "alice@x.org"));
        // The random string has the input's length of 5 and uses only the given characters.
        assertTrue(((String) mask(MaskingType.MASK_WITH_RANDOM_STRING, Map.of("characters", "xy"), "Alice")).matches("[xy]{5}"));
        // Values of another type stay, and paths name array elements by their type.
        assertEquals(7, mask(MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE, Map.of(), 7));
        // Path steps name array elements by type: a.Object.b reaches b inside the object elements
        // of a, and tags.String reaches the string elements of tags.
        MaskingUnit unit = new MaskingUnit(MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE, List.of("a.Object.b", "tags.String"));
        unit.setEnabled(true);
        Document masked = SERVICES.mask(List.of(Document.parse("{a: [{b: 'x', c: 'y'}], tags: ['p', 'q']}")), List.of(unit), new MaskingSettings()).iterator().next();
        // With no value parameter the fixed value is XXXX; the unnamed field c stays as it was.
        assertEquals(Document.parse("{a: [{b: 'XXXX', c: 'y'}], tags: ['XXXX', 'XXXX']}"), masked);
    }

    @Test
    void masksNumbersKeepingTheirType() {
        // With no percentage given, 100 becomes 110, a 10 percent increase, and stays an int.
        assertEquals(110, mask(MaskingType.ADD_PERCENTAGE_TO_NUMBER, Map.of(), 100));
        // 25 percent of 100L is subtracted, giving 75L, still a long.
        assertEquals(75L, mask(MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER, Map.of("percentage", 25.0), 100L));
        assertEquals(2.5, mask(MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER, Map.of("percentage", 50.0), 5.0));
        // Decimal128 1 plus 50 percent is 1.5, returned as Decimal128.
        assertEquals(new Decimal128(new BigDecimal("1.5")), mask(MaskingType.ADD_PERCENTAGE_TO_NUMBER, Map.of("percentage", 50.0), new Decimal128(1)));
        // The substitute is given as 9.0, yet the result is the int 9, matching the input's type.
        assertEquals(9, mask(MaskingType.SUBSTITUTE_ENTIRE_NUMERIC_VALUE, Map.of("value", 9.0), 100));
        assertEquals("100", mask(MaskingType.SUBSTITUTE_ENTIRE_NUMERIC_VALUE, Map.of(), "100"));
    }

    @Test
    void masksDatesAndBooleans() throws Exception {
        RandomDateInfo range = new RandomDateInfo();
        // parse accepts both a plain date and a full ISO instant.
        Date from = (Date) range.parse("from", "2020-01-01");
        Date to = (Date) range.parse("to", "2020-01-02T00:00:00Z");
        assertEquals(from, mask(MaskingType.FIXED_DATE, Map.of("date", from), new Date()));
        for (int i = 0; i < 20; i++) {
            // Twenty draws check the range: each date is at or after from and strictly before to.
            Date random = (Date) mask(MaskingType.RANDOM_DATE, Map.of("from", from, "to", to), new Date());
            assertTrue(!random.before(from) && random.before(to), random.toString());
        }
        assertEquals(true, mask(MaskingType.SUBSTITUTE_ENTIRE_BOOLEAN_VALUE, Map.of("value", true), false));
        assertEquals(false, mask(MaskingType.NEGATE_BOOLEAN_VALUE, Map.of(), true));
        ObjectId id = new ObjectId();
        // A non-boolean value comes back unchanged from the boolean masking type.
        assertEquals(id, mask(MaskingType.NEGATE_BOOLEAN_VALUE, Map.of(), id));
    }

    @Test
    void shuffleKeepsTheValuesOfEachField() {
        // 1500 documents make an unchanged name order after shuffling practically impossible; ages
        // repeat as i % 7.
        List<Document> people = IntStream.range(0, 1500).mapToObj(i -> new Document("_id", i).append("name", "n" + i).append("age", i % 7)).toList();
        // No masking type is set, so shuffle is the only change the unit makes.
        MaskingUnit unit = new MaskingUnit(null, List.of("name"));
        unit.setEnabled(true);
        unit.shuffle = true;
        List<Document> shuffled = Lists.newArrayList(SERVICES.mask(people, List.of(unit), new MaskingSettings()));
        // _id and age stay in their original documents and order; only names move.
        assertEquals(people.stream().map(d -> d.get("_id") + " " + d.get("age")).toList(), shuffled.stream().map(d -> d.get("_id") + " " + d.get("age")).toList());
        assertNotEquals(names(people), shuffled.stream().map(d -> d.getString("name")).toList());
        // Sorted, the names are the same multiset, so shuffling neither drops nor invents values.
        assertEquals(names(people).stream().sorted().toList(), shuffled.stream().map(d -> d.getString("name")).sorted().toList());
    }

    static List<String> names(List<Document> documents) {
        return documents.stream().map(d -> d.getString("name")).toList();
    }

    static String items(Menu menu) {
        // Separators are skipped, and texts are kept with their & markers, as the expected strings
        // show.
        return Arrays.stream(menu.getItems()).filter(i -> (i.getStyle() & SWT.SEPARATOR) == 0).map(MenuItem::getText).toList().toString();
    }

    @Test
    void undoesAndRedoesEditsAndKeepsTheUnitsInTheFile(@TempDir Path folder) {
        // Two documents whose fields become the units; the order of the units makes unit 0 the
        // name unit.
        DataMaskingServices services = new DataMaskingServices(List.of(new Document("name", "Alice").append("age", 30), new Document("name", "Bo").append("age", 40)));
        File file = folder.resolve("units.xml").toFile();
        List<List<Document>> runs = new ArrayList<>();
        Shell shell = new Shell(Display.getDefault());
        try {
            // Runs go to the callback, and the units file is given so the tab keeps its units
            // there.
            DataMaskingTab tab = DataMaskingTabBuilder.create(services, MaskingUnit.forFields(services.getFields()), null).withCallback(runs::add).withFile(file).build();
            tab.createControl(shell);
            MaskingUnit name = tab.units.get(0);
            tab.controller.treeViewer.setSelection(new StructuredSelection(name));
            // Opens the selected unit for editing, so its parameter fields can be changed and
            // applied.
            tab.controller.onEditSelection();
            tab.parameterTexts.get("count").setText("1");
            // Applied through the history, so the new count becomes an undoable step.
            tab.history.execute(CommandIds.APPLY);
            tab.controller.setEnabled(tab.units.get(0), true);
            // count 1 keeps only "A" of Alice and masks the other 4 characters.
            assertEquals("A****", tab.units.get(0).getInfo().mask("Alice", null));
            tab.history.execute(CommandIds.RUN);
            // The run masks every document: "Bo" keeps one character and becomes "B*".
            assertEquals(List.of("A****", "B*"), runs.get(0).stream().map(d -> d.get("name")).toList());

            tab.history.undo();
            // The two undos revert the enabling and then the apply.
            tab.history.undo();
            assertFalse(tab.units.get(0).isEnabled());
            // Before the apply the unit kept 4 of Alice's 5 characters.
            assertEquals("Alic*", tab.units.get(0).getInfo().mask("Alice", null));
            // Redo reapplies only the count change; the unit stays disabled.
            tab.history.redo();
            assertEquals("A****", tab.units.get(0).getInfo().mask("Alice", null));

            // The history keeps the last 10 changes.
            for (int i = 0; i < 12; i++) {
                // Twelve toggles on unit 1 are more than the history holds, so only the last 10
                // can be undone.
                tab.controller.setEnabled(tab.units.get(1), i % 2 == 0);
            }
            int undone = 0;
            while (tab.history.canUndo()) {
                tab.history.undo();
                undone++;
            }
            assertEquals(10, undone);
            // One redo reapplies the earliest toggle still in the history.
            tab.history.redo();

            // The context menu follows the selection.
            tab.controller.treeViewer.setSelection(new StructuredSelection(tab.units));
            // Labels switch between singular and plural with the selection; with only unit 0,
            // still disabled, Disable is not offered.
            Menu menu = tab.controller.treeViewer.getTable().getMenu();
            menu.notifyListeners(SWT.Show, null);
            assertEquals("[&Add data masking units, Edit selected units, &Remove data masking units, &Enable units, &Disable units, Run selected units]", items(menu));
            tab.controller.treeViewer.setSelection(new StructuredSelection(tab.units.get(0)));
            menu.notifyListeners(SWT.Show, null);
            assertEquals("[&Add data masking units, Edit selected unit, &Remove data masking unit, &Enable unit, Run selected unit]", items(menu));

            // Built with no units and only the file; no save call was made, so the units read here
            // were written as they changed.
            DataMaskingTab reopened = DataMaskingTabBuilder.create(services, List.of(), null).withFile(file).build();
            assertEquals(tab.units.size(), reopened.units.size());
            assertEquals(tab.units.get(0).config, reopened.units.get(0).config);
            assertEquals(tab.units.get(1).isEnabled(), reopened.units.get(1).isEnabled());
        } finally {
            shell.dispose();
        }
    }
}
