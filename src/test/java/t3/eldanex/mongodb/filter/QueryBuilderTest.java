/*
 * Tests the query editor, which builds a filter from field rule rows. The tests cover the query
 * text each operator writes, rules left out when their value does not read as their type, loading
 * a filter document into rows, and restoring rows from the StateManager store. Each test gets its
 * own temporary settings home and shell. The editor is opened with ran::add, so ran collects every
 * query text passed on by runQuery. StateManager is initialized before each editor is opened; in
 * the last test it is also started and stopped around each editor.
 */
package t3.eldanex.mongodb.filter;

import static testsupport.SwtTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.settings.AppSettings;
import t3.utils.state.StateManager;

class QueryBuilderTest {

    @TempDir
    Path home;
    Shell shell;
    /**
     * Query texts from runQuery, in run order.
     */
    final List<String> ran = new ArrayList<>();

    @BeforeEach
    void setUp() {
        System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
        AppSettings.reload();
        shell = new Shell(Display.getDefault());
    }

    @AfterEach
    void tearDown() {
        shell.dispose();
    }

    QueryEditor open() {
        // Both suppliers return null here.
        return QueryEditor.open(shell, "view", ran::add, () -> null, () -> null);
    }

    static FieldCondition condition(String name, FieldType type, Object value, CriterionOperator operator) {
        return new FieldCondition(new DocumentNode(name, type, value), operator);
    }

    FieldRuleEditor add(QueryEditor editor, FieldCondition condition) {
        // create builds the row inside editor.rows and add registers it with the editor. The rule
        // is returned so tests can reach its widgets.
        FieldRuleEditor rule = FieldRuleEditor.create(editor.rows, editor, condition);
        editor.add(rule, null);
        return rule;
    }

    @Test
    void eachOperatorKindWritesItsQueryText() {
        StateManager.initialize();
        QueryEditor editor = open();
        Map<FieldCondition, String> expected = new LinkedHashMap<>();
        expected.put(condition("name", FieldType.STRING, "Ann", CriterionOperator.EQUALS), "name: \"Ann\"");
        // A null operator writes the same text as EQUALS.
        expected.put(condition("name", FieldType.STRING, "Bo", null), "name: \"Bo\"");
        // NUMBER_INT values are wrapped in NumberInt, while NUMBER 5.0 is written as 5. A field
        // name with a space is quoted.
        expected.put(condition("age", FieldType.NUMBER_INT, 3, CriterionOperator.GT), "age: { $gt: NumberInt(3) }");
        expected.put(condition("first name", FieldType.NUMBER, 5.0, CriterionOperator.NOT_EQUAL), "\"first name\": { $ne: 5 }");
        // LELT turns the two nodes into the range a <= x < b, written as $gte 20 and $lt 40.
        expected.put(new FieldCondition(new DocumentNode("age", FieldType.NUMBER, 20.0), new DocumentNode("age", FieldType.NUMBER, 40.0),
                CriterionOperator.LELT), "age: { $gte: 20, $lt: 40 }");
        // The NIN value text is put inside brackets as it was typed.
        expected.put(condition("tags", FieldType.STRING, "\"a\", \"b\"", CriterionOperator.NIN), "tags: { $nin: [\"a\", \"b\"] }");
        // STARTS_WITH escapes the dot in 'p.' and writes a case-insensitive regex anchored with ^.
        // DOES_NOT_CONTAIN wraps a contains regex in $not.
        expected.put(condition("name", FieldType.STRING, "p.", CriterionOperator.STARTS_WITH), "name: /^p\\..*/i");
        expected.put(condition("name", FieldType.STRING, "x", CriterionOperator.DOES_NOT_CONTAIN), "name: { $not: /.*x.*/i }");
        // EXISTS and IS_NULL ignore the value x.
        expected.put(condition("name", FieldType.STRING, "x", CriterionOperator.EXISTS), "name: { $exists: true }");
        expected.put(condition("name", FieldType.STRING, "x", CriterionOperator.IS_NULL), "name: null");
        // TYPE writes 16 for NUMBER_INT, not the value 1.
        expected.put(condition("age", FieldType.NUMBER_INT, 1, CriterionOperator.TYPE), "age: { $type: 16 }");
        // TEXT_INDEX_SEARCH ignores the empty field name and searches with the value.
        expected.put(condition("", FieldType.STRING, "coffee", CriterionOperator.TEXT_INDEX_SEARCH), "$text: { $search: \"coffee\" }");
        // CUSTOM writes the value text unchanged as the field's condition.
        expected.put(condition("tags", FieldType.STRING, "{ $size: 2 }", CriterionOperator.CUSTOM), "tags: { $size: 2 }");
        // All rules go into the same editor, but only each rule's own text is compared here.
        expected.forEach((condition, text) -> assertEquals(text, add(editor, condition).toQueryString()));

        // a value that does not read as the type leaves its rule out of the filter
        editor.clear();
        add(editor, condition("age", FieldType.NUMBER_INT, 3, CriterionOperator.GT));
        // Text 0 of the row is its value field.
        Text value = widgets(editor.rules.get(0), Text.class).get(0);
        value.setText("three");
        assertFalse(editor.rules.get(0).isValid());
        assertEquals("{}", editor.toQueryString());
        // With the value 4 the rule is valid again, and runQuery passes the whole filter, wrapped
        // in braces, to ran.
        value.setText("4");
        editor.runQuery();
        assertEquals(List.of("{ age: { $gt: NumberInt(4) } }"), ran);
    }

    @Test
    void aFilterWithAndInAndRangeLoadsIntoRows() throws Exception {
        StateManager.initialize();
        QueryEditor editor = open();
        // The shell-syntax text is parsed and converted to a Document before it is loaded.
        editor.load(DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(
                "{ $and: [ { name: { $in: [\"p1\", \"p2\"] } }, { age: { $gte: 1, $lt: 3 } } ], age: { $ne: 2 }, tags: [\"a\"], code: { $not: /^x/ } }", false)));
        // Each $and member and each other top-level field becomes one row, five in all. $in and
        // the $gte/$lt pair map to operators, while a plain array value and a $not with a regex
        // become custom.
        assertEquals(5, editor.rules.size());
        assertEquals(List.of("in", "between, a <= x < b", "not equal", "custom", "custom"),
                editor.rules.stream().map(FieldRuleEditor::getOperatorName).toList());
        // When written back, every row becomes one member of a single $and in row order, and the
        // custom $not is printed with a quoted key.
        assertEquals("{ $and: [{ name: { $in: [\"p1\", \"p2\"] } }, { age: { $gte: 1, $lt: 3 } }, { age: { $ne: 2 } }, { tags: [\"a\"] }, { code: {\"$not\": /^x/} }] }",
                editor.toQueryString());
    }

    @Test
    void theRowsAreRestoredWhenTheStoreIsReopened() {
        Path dir = home.resolve("state");
        // The store lives in a fixed folder under home, so the second half can reopen the same
        // data.
        StateManager.initializeAt(dir);
        StateManager.getInstance().start();
        QueryEditor editor = open();
        add(editor, condition("age", FieldType.NUMBER, 2.0, CriterionOperator.GT));
        FieldRuleEditor range = add(editor, new FieldCondition(new DocumentNode("age", FieldType.NUMBER, 1.0),
                new DocumentNode("age", FieldType.NUMBER, 9.0), CriterionOperator.LELE));
        // Text 1 of the range row is the upper bound, so the range 1 to 9 becomes 1 to 7.
        widgets(range, Text.class).get(1).setText("7");
        FieldRuleEditor name = add(editor, condition("name", FieldType.STRING, "p", CriterionOperator.EQUALS));
        // Combo 1 is the operator. setText alone sends no event, so Selection is fired to switch
        // the row to 'starts with' before its value p is replaced with q.
        Combo operator = widgets(name, Combo.class).get(1);
        operator.setText("starts with");
        operator.notifyListeners(SWT.Selection, new Event());
        widgets(name, Text.class).get(0).setText("q");
        // The duplicate becomes row 3. Clearing its Button 1 and firing Selection leaves that row
        // out, so the $and has three members.
        editor.duplicate(name);
        Button include = widgets(editor.rules.get(3), Button.class).get(1);
        include.setSelection(false);
        include.notifyListeners(SWT.Selection, new Event());
        String built = editor.toQueryString();
        assertEquals("{ $and: [{ age: { $gt: 2 } }, { age: { $gte: 1, $lte: 7 } }, { name: /^q.*/i }] }", built);
        // Stopping the store and disposing the shell end the first editor before the store is
        // reopened at the same folder.
        StateManager.getInstance().stop();
        shell.dispose();

        StateManager.initializeAt(dir);
        StateManager.getInstance().start();
        try {
            shell = new Shell(Display.getDefault());
            QueryEditor restored = open();
            // All four rows come back, including the excluded duplicate, whose check box is still
            // cleared, and the editor builds the same text.
            assertEquals(4, restored.rules.size());
            assertEquals(built, restored.toQueryString());
            assertFalse(widgets(restored.rules.get(3), Button.class).get(1).getSelection());
        } finally {
            // Stopped in finally so the store is closed even if an assertion fails.
            StateManager.getInstance().stop();
        }
    }
}
