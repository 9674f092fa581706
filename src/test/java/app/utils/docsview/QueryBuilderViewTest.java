/*
 * Builds a filter from two criterion rows in the query builder, runs it, and checks that the rows
 * return after the main window restarts. Afterwards the view opens on every document until Run is
 * pressed. Clear and From Query then turn a typed query back into rows.
 */
package app.utils.docsview;

import static testsupport.SwtTestSupport.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.MainWindow;
import t3.eldanex.mongodb.filter.FieldRuleEditor;
import t3.eldanex.mongodb.filter.QueryEditor;

class QueryBuilderViewTest extends ViewTestSupport {

    QueryEditor builder() {
        return widgets(view, QueryEditor.class).get(0);
    }

    void press(String label) {
        // Presses a builder button by label and waits for idle; a missing button throws.
        widgets(builder(), Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
        idle();
    }

    List<Integer> shownIds() {
        return shown().stream().map(root -> (Integer) root.getKeyedValue()).toList();
    }

    @Test
    void twoRowsBuildTheFilterThatFindsTheMatchingDocumentsAndComeBackAfterARestart() {
        open();
        press("Add Criterion");
        press("Add Criterion");
        List<FieldRuleEditor> rows = widgets(builder(), FieldRuleEditor.class);
        Combo city = widgets(rows.get(0), Combo.class).get(0);
        // FocusIn fills the field combo with paths from the documents, including the nested
        // address.city.
        city.notifyListeners(SWT.FocusIn, new Event());
        assertTrue(Arrays.asList(city.getItems()).containsAll(List.of("address.city", "age", "tags")), Arrays.toString(city.getItems()));
        city.setText("address.city");
        widgets(rows.get(0), Text.class).get(0).setText("c1");
        widgets(rows.get(1), Combo.class).get(0).setText("age");
        Combo operator = widgets(rows.get(1), Combo.class).get(1);
        operator.setText("in");
        // The "in" operator reads "4, 5" as the list for $in; Enter runs the query, and only
        // document 4 also has city c1.
        operator.notifyListeners(SWT.Selection, new Event());
        Text ages = widgets(rows.get(1), Text.class).get(0);
        ages.setText("4, 5");
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        ages.notifyListeners(SWT.KeyDown, enter);
        idle();
        assertEquals("{ address.city: \"c1\", age: { $in: [4, 5] } }", builder().toQueryString());
        assertEquals(List.of(4), shownIds());

        MainWindow.getShell().dispose();
        // After the restart the two rows are back, but the view shows all five documents until Run
        // is pressed.
        window = MainWindow.start();
        open();
        assertEquals(List.of(1, 2, 3, 4, 5), shownIds());
        assertEquals(2, widgets(builder(), FieldRuleEditor.class).size());
        press("Run");
        assertEquals(List.of(4), shownIds());

        press("Clear");
        view.runQuery("{ age: { $gt: 1, $lte: 3 } }");
        idle();
        // From Query parses the current query into rows, which give back the same query string.
        press("From Query");
        assertEquals("{ age: { $gt: 1, $lte: 3 } }", builder().toQueryString());
    }
}
