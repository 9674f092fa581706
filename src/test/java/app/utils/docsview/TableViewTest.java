/*
 * Drives the table mode of the documents view by sending SWT events straight to its widgets, then
 * checks headers, cells, the path bar, the header menu, clipboard formats, hidden rows, cell
 * edits, search, a fixed-list view and export. The helpers panel, grid and table reach from the
 * view's results view down to the SWT Table. The helpers headers and cells read that table in the
 * order the user sees it, and select, run and headerMenu fake clicks and menu picks. Each test
 * first calls showTable or open from ViewTestSupport, which opens shop.people with five documents.
 * It then waits with idle or settle before asserting.
 */
package app.utils.docsview;

import static testsupport.SwtTestSupport.onDialog;
import static testsupport.SwtTestSupport.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwtTestSupport.waitUntil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.document.FieldType;
import app.utils.export.FileSource;
import t3.utils.docsview.tableview.DocsTableView;
import t3.utils.gui.PathToolbar;
import t3.utils.gui.SearchBar;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.preferences.store.AppPreferences;
import t3.utils.settings.AppSettings;

/**
 * The documents view in table mode, the fixed-list view, and export from a view's menu.
 */
class TableViewTest extends ViewTestSupport {

    /**
     * Reads the view field set by open, so calling it before open or showTable throws a
     * NullPointerException.
     */
    DocsViewPanel panel() {
        return view.resultsView.getTablePanel();
    }

    DocsTableView grid() {
        return panel().getTableView();
    }

    /**
     * Takes the first Table that widgets finds under the grid, which is the one every helper below
     * reads.
     */
    Table table() {
        return widgets(grid(), Table.class).get(0);
    }

    /**
     * Matches the label or the tooltip, so items shown only as icons can be found too; when
     * nothing matches, orElseThrow throws NoSuchElementException.
     */
    static ToolItem toolItem(ToolBar bar, String text) {
        return Arrays.stream(bar.getItems()).filter(i -> text.equals(i.getText()) || text.equals(i.getToolTipText())).findFirst().orElseThrow();
    }

    static void select(ToolItem item) {
        // For a check item this toggles the state, so an unchecked item becomes checked and a
        // checked one unchecked. Any other item is always set to selected. setSelection sends no
        // event, so the Selection event that follows is what reaches the view's listeners.
        item.setSelection(!item.getSelection() || (item.getStyle() & SWT.CHECK) == 0);
        item.notifyListeners(SWT.Selection, new Event());
    }

    void showTable() {
        open();
        select(toolItem(view.toolBar, "Table"));
        idle();
    }

    List<String> headers() {
        // Uses getColumnOrder, so after columns are dragged the list follows the screen. For
        // example, the order { 0, 3, 2, 1 } lists _id, address, age, name.
        return Arrays.stream(table().getColumnOrder()).mapToObj(i -> table().getColumn(i).getText()).toList();
    }

    List<String> cells(String header) {
        // Uses endsWith so a column whose text carries the bullet prefix is still found.
        // getText(int) takes the creation index, which indexOf(column) supplies even after
        // reordering.
        TableColumn column = Arrays.stream(table().getColumns()).filter(c -> c.getText().endsWith(header)).findFirst().orElseThrow();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < table().getItemCount(); i++) {
            cells.add(table().getItem(i).getText(table().indexOf(column)));
        }
        return cells;
    }

    /**
     * Drains the event queue up to 20 times so that work posted to the display, such as the path
     * bar update, has run. Unlike idle, it does not wait for the view's lock or cancellable flag.
     */
    void settle() {
        for (int i = 0; i < 20; i++) {
            while (view.getDisplay().readAndDispatch()) {
            }
        }
    }

    List<String> path() {
        // Flattens the item texts of every ToolBar child of the first PathToolbar, separators
        // included, for example "Documents", ">", "city". The cast assumes each child is a
        // ToolBar.
        return Arrays.stream(widgets(grid(), PathToolbar.class).get(0).getChildren()).flatMap(c -> Arrays.stream(((ToolBar) c).getItems()))
                .map(ToolItem::getText).toList();
    }

    /** Runs the item with this label of the menu a right click on the header of the column shows. */
    void headerMenu(String header, String label) {
        // Sums the widths of the columns that come before the target in display order. With _id 60
        // and name 80 pixels wide, the sum for age is 140.
        int x = 0;
        for (int index : table().getColumnOrder()) {
            if (table().getColumn(index).getText().endsWith(header)) {
                break;
            }
            x += table().getColumn(index).getWidth();
        }
        Event event = new Event();
        // MenuDetect events carry display coordinates, so the point a few pixels inside the
        // column's left edge near the top of the client area is converted with toDisplay.
        Point point = table().toDisplay(x + 3, table().getClientArea().y + 2);
        event.x = point.x;
        event.y = point.y;
        table().notifyListeners(SWT.MenuDetect, event);
        // run then uses whatever menu the table holds once the MenuDetect listeners have handled
        // the event.
        run(table().getMenu(), label);
    }

    static void run(Menu menu, String label) {
        // Sends Show first so that items enabled or filled in on show are current. The label check
        // drops & mnemonics and any tab-separated accelerator, so "&Copy\tCtrl+C" matches "Copy".
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").split("\t")[0].equals(label)).findFirst().orElseThrow();
        // Fails with the label as its message when the item is disabled, instead of silently
        // selecting a dead item.
        assertTrue(item.isEnabled(), label);
        item.notifyListeners(SWT.Selection, new Event());
    }

    Object clipboard(Transfer transfer) {
        // Opens a new Clipboard for each read and disposes it in finally, even if getContents
        // throws. getContents gives null when there is no content of that transfer type.
        Clipboard clipboard = new Clipboard(view.getDisplay());
        try {
            return clipboard.getContents(transfer);
        } finally {
            clipboard.dispose();
        }
    }

    @Test
    void tableShowsThePageDrillsIntoCellsAndBackAndSortsByAColumn() {
        showTable();
        assertTrue(view.resultsView.isTableMode());
        // The columns are the page's top-level fields in order. The subdocument address is shown
        // as the summary "{ 1 fields }".
        assertEquals(List.of("_id", "name", "age", "address", "tags"), headers());
        assertEquals(List.of("p1", "p2", "p3", "p4", "p5"), cells("name"));
        assertEquals("{ 1 fields }", cells("address").get(0));

        // Double-clicking the selected address cell of document 2 drills into it: the table shows
        // its only field, city, whose value is c2 because 2 % 3 = 2.
        grid().selectCell(document(2).getChild("address"));
        table().notifyListeners(SWT.MouseDoubleClick, new Event());
        assertEquals(List.of("city"), headers());
        assertEquals(List.of("c2"), cells("city"));
        // The path bar updates after pending events run, so settle comes before reading it.
        settle();
        assertEquals(List.of("Documents", ">", "{selected doc} address", ">", "city"), path());
        // The Documents item of the path bar leads back to the page with its 5 rows and keeps
        // document 2 selected.
        ToolItem top = Arrays.stream(widgets(grid(), ToolBar.class).get(0).getItems()).filter(i -> i.getText().equals("Documents")).findFirst().orElseThrow();
        select(top);
        settle();
        assertEquals(5, table().getItemCount());
        assertEquals(document(2), grid().getFirstSelected());

        grid().selectCell(document(1).getChild("tags"));
        // Expanding the tags array gives an index column "#" and a "(value)" column holding a and
        // b. Backspace (SWT.BS) then returns to the page.
        grid().expandCell(true);
        assertEquals(List.of("#", "(value)"), headers());
        assertEquals(List.of("a", "b"), cells("(value)"));
        Event backspace = new Event();
        backspace.keyCode = SWT.BS;
        table().notifyListeners(SWT.KeyDown, backspace);
        assertEquals(5, table().getItemCount());

        // headers().indexOf gives a display position while getColumn takes a creation index; the
        // two agree here only because no column has been moved yet.
        TableColumn age = table().getColumn(headers().indexOf("age"));
        age.notifyListeners(SWT.Selection, new Event());
        // The first click on age sorts ascending, which matches the insert order. The second click
        // sorts descending to p5..p1, and the reload shows that this order survives.
        assertEquals(List.of("p1", "p2", "p3", "p4", "p5"), cells("name"));
        table().getColumn(headers().indexOf("age")).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("p5", "p4", "p3", "p2", "p1"), cells("name"));
        view.reload();
        idle();
        assertEquals(List.of("p5", "p4", "p3", "p2", "p1"), cells("name"));
    }

    @Test
    void headerMenuCollapsesMarksSizesAndAddsColumnsAndTheirOrderIsKept() {
        showTable();
        // Column 1 is name: collapsing it empties its text and sets its width to the panel state's
        // collapsedWidth.
        headerMenu("name", "Collapse Column");
        assertEquals("", table().getColumn(1).getText());
        assertEquals(panel().getState().collapsedWidth, table().getColumn(1).getWidth());
        headerMenu("age", "Mark Column");
        assertEquals(DocsTableView.BULLET_PREFIX + "age", table().getColumn(2).getText());
        headerMenu("age", "Size to Content");
        // The answer to the InputDialog is set up before the Add Column... item that opens the
        // dialog is run. The new column email gets an empty cell for each document without that
        // field.
        onDialog(InputDialog.class, d -> {
            widgets(shellOf(d), Text.class).get(0).setText("email");
            press(d, "OK");
        });
        headerMenu("age", "Add Column...");
        assertTrue(headers().contains("email"));
        assertEquals("", cells("email").get(0));

        // Six entries because email is now the sixth column. After refreshView the moved order
        // shows in the headers and the sort order becomes Custom.
        table().setColumnOrder(new int[] { 0, 3, 2, 1, 4, 5 });
        panel().refreshView();
        assertEquals(List.of("_id", "address", DocsTableView.BULLET_PREFIX + "age", "", "tags", "email"), headers().subList(0, 6));
        assertEquals(SortOrder.Custom, panel().getSortOrder());
    }

    @Test
    void copiesSelectedRowsAsCsvAndRtfHidesRowsAndEditsACellOnTheServer() {
        showTable();
        // With one cell selected, MOD1+C copies only that cell's value.
        grid().selectCell(document(1).getChild("name"));
        Event copy = new Event();
        copy.keyCode = 'c';
        copy.stateMask = SWT.MOD1;
        table().notifyListeners(SWT.KeyDown, copy);
        assertEquals("p1", clipboard(TextTransfer.getInstance()));
        // setSelection sends no event, so Selection is fired to tell the panel that rows 0 and 1
        // are now selected.
        table().setSelection(new int[] { 0, 1 });
        table().notifyListeners(SWT.Selection, new Event());
        // The CSV quotes every field, prints int32 values as NumberInt(n) and nested values as
        // their summaries, and ends each line with System.lineSeparator().
        run(panel().getMenu(), "Copy as CSV with Headers");
        String eol = System.lineSeparator();
        assertEquals("\"_id\",\"name\",\"age\",\"address\",\"tags\"" + eol
                + "\"NumberInt(1)\",\"p1\",\"NumberInt(1)\",\"{ 1 fields }\",\"[ 2 elements ]\"" + eol
                + "\"NumberInt(2)\",\"p2\",\"NumberInt(2)\",\"{ 1 fields }\",\"[ 2 elements ]\"" + eol, clipboard(TextTransfer.getInstance()));
        // This menu item also puts a tab-separated plain-text version on the TextTransfer, which
        // the next assertion reads.
        run(panel().getMenu(), "Copy as RTF and HTML");
        assertEquals("_id\tname\tage\taddress\ttags" + eol + "NumberInt(1)\tp1\tNumberInt(1)\t{ 1 fields }\t[ 2 elements ]" + eol
                + "NumberInt(2)\tp2\tNumberInt(2)\t{ 1 fields }\t[ 2 elements ]" + eol, clipboard(TextTransfer.getInstance()));
        // With two rows selected, the key copy gives one "name": value line per row for the
        // focused column. The lines are joined by \n with no trailing line end.
        table().notifyListeners(SWT.KeyDown, copy);
        assertEquals("\"name\": \"p1\"\n\"name\": \"p2\"", clipboard(TextTransfer.getInstance()));

        // Rows 0 and 1 stay hidden after a reload, and Show All Rows brings back all 5.
        run(panel().getMenu(), "Hide Selected Rows");
        assertEquals(List.of("p3", "p4", "p5"), cells("name"));
        view.reload();
        idle();
        assertEquals(List.of("p3", "p4", "p5"), cells("name"));
        run(panel().getMenu(), "Show All Rows");
        assertEquals(5, table().getItemCount());

        // setValue writes to the server, which stored confirms after idle. The table row shows the
        // new value later, so waitUntil polls row index 2, which is document 3.
        grid().setValue(document(3).getChild("name"), FieldType.STRING, "x3");
        idle();
        assertEquals("x3", stored(3).getString("name"));
        waitUntil(() -> cells("name").get(2).equals("x3"));
    }

    @Test
    void copiesQuotesMarkupAndBracesEscapedForCsvRtfAndHtml() {
        // The name holds a double quote, markup, an ampersand, braces and a backslash, so each
        // format's escaping can be seen.
        people.updateOne(new Document("_id", 1), new Document("$set", new Document("name", "a \"b\" <i>&{c}\\d")));
        showTable();
        table().setSelection(new int[] { 0 });
        table().notifyListeners(SWT.Selection, new Event());
        run(panel().getMenu(), "Copy as CSV with Headers");
        String csv = (String) clipboard(TextTransfer.getInstance());
        // CSV only doubles the quotes.
        assertTrue(csv.contains(",\"a \"\"b\"\" <i>&{c}\\d\","), csv);
        run(panel().getMenu(), "Copy as RTF and HTML");
        String rtf = (String) clipboard(RTFTransfer.getInstance());
        // RTF escapes the braces and the backslash but leaves the quotes and the markup.
        assertTrue(rtf.contains("\\ql a \"b\" <i>&\\{c\\}\\\\d\\cell"), rtf);
        String html = (String) clipboard(HTMLTransfer.getInstance());
        // HTML escapes the quote, the angle brackets and the ampersand but leaves the braces and
        // the backslash.
        assertTrue(html.contains("<td>a &quot;b&quot; &lt;i&gt;&amp;{c}\\d</td>"), html);
    }

    @Test
    void withIdColumnsHiddenASelectedCellFocusesItsOwnColumn() {
        // The setting is reset in finally right after showTable, since the columns are built while
        // the table is shown and later tests expect _id.
        AppSettings.getInstance().setProperty("table.hideIdColumns", "true");
        try {
            showTable();
        } finally {
            AppSettings.getInstance().setProperty("table.hideIdColumns", "false");
        }
        assertEquals(List.of("name", "age", "address", "tags"), headers());
        grid().selectCell(document(2).getChild("name"));
        // With _id hidden, selecting the name cell makes the name node itself the current value.
        assertEquals(document(2).getChild("name"), grid().getCurrentValue());
    }

    @Test
    void findInTheTableIsGatedAndFindsCellsBehindTheGate() {
        showTable();
        // The Find in Table tool item is disabled, and showSearch leaves the SearchBar hidden, yet
        // panel().search still works.
        assertFalse(toolItem(view.toolBar, "Find in Table").isEnabled());
        panel().showSearch(true, false);
        assertFalse(widgets(panel(), SearchBar.class).get(0).isVisible());

        // "P" matches all 5 names when the second argument is false and none when it is true, so
        // that argument makes the search case sensitive. "p3" matches one cell, and selecting
        // result 0 makes document 3's name current.
        assertEquals(5, panel().search("P", false, false));
        assertEquals(0, panel().search("P", true, false));
        assertEquals(1, panel().search("p3", false, false));
        assertTrue(panel().selectSearchResult(0));
        assertEquals(document(3).getChild("name"), grid().getCurrentValue());
    }

    @Test
    void staticViewShowsItsListToTheLastPageAndCopiesDocuments() {
        List<Object> items = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Items 1 to 11 have an _id, and item 12 has only n.
            items.add(i < 12 ? new Document("_id", i).append("n", i) : new Document("n", i));
        }
        Shell shell = new Shell(org.eclipse.swt.widgets.Display.getDefault());
        shell.setLayout(new FillLayout());
        // A page size of 5 is in effect only while the view is created, and is reset to 50 in
        // finally for the other tests.
        AppSettings.getInstance().setProperty(AppPreferences.PAGE_SIZE, "5");
        StaticDocumentsView statics;
        try {
            statics = StaticDocumentsView.create(shell, items);
        } finally {
            AppSettings.getInstance().setProperty(AppPreferences.PAGE_SIZE, "50");
        }
        shell.open();
        DocumentTreeView tree = statics.resultsView.getTreeView();
        assertEquals("Documents 1 to 5 of 12", widgets(statics.toolBarComposite, org.eclipse.swt.widgets.Label.class).get(0).getText());
        // 12 items in pages of 5 leave 2 on the last page, 11 and 12. Names show the _id in
        // parentheses first, so item 12 without _id shows as "(12)".
        select(toolItem(statics.toolBar, "Skip to last page"));
        assertEquals(List.of("(11) 11", "(12)"), tree.getDocument().getDocuments().stream().map(r -> r.getName()).toList());

        tree.getViewer().setSelection(new StructuredSelection(tree.getDocument().getFirstDocument()));
        run(tree.getContextMenu(), "Copy Document");
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        // The single-document copy indents by four spaces. The \r characters are removed so the
        // comparison holds on any line separator.
        assertEquals("{\n    \"_id\": NumberInt(11),\n    \"n\": NumberInt(11)\n}", ((String) clipboard.getContents(TextTransfer.getInstance())).replace("\r", ""));
        tree.getViewer().setSelection(new StructuredSelection(tree.getDocument().getDocuments()));
        run(tree.getContextMenu(), "Copy Selected Documents");
        String both = (String) clipboard.getContents(TextTransfer.getInstance());
        assertTrue(both.contains("NumberInt(11)") && both.contains("NumberInt(12)"), both);
        clipboard.dispose();
        tree.getContextMenu().notifyListeners(SWT.Show, new Event());
        // Only the presence of the Export Documents item is checked, after a Show event fills the
        // menu.
        assertTrue(Arrays.stream(tree.getContextMenu().getItems()).anyMatch(i -> i.getText().equals("Export Documents")));

        select(toolItem(statics.toolBar, "Table"));
        // Switching to table mode keeps the last page, so the table has 2 rows.
        assertEquals(2, widgets(statics, Table.class).get(0).getItemCount());
        shell.dispose();
    }

    @Test
    void exportsTheSelectedDocumentsFromTheViewsExportItem(@TempDir Path folder) throws Exception {
        open();
        view.resultsView.getTreeView().getViewer().setSelection(new StructuredSelection(List.of(document(2), document(3))));
        // The wizard handler is set up before the click that opens the wizard. It picks the
        // format, steps through showPage until the page named target, fills the Text that follows
        // the "Folder:" label among its siblings, and presses Finish.
        onDialog(AppWizardDialog.class, d -> {
            org.eclipse.swt.widgets.List formats = widgets(shellOf(d), org.eclipse.swt.widgets.List.class).get(0);
            formats.select(Arrays.asList(formats.getItems()).indexOf("JSON: MongoDB Shell Format"));
            while (!d.getCurrentPage().getName().equals("target")) {
                d.showPage(d.getCurrentPage().getNextPage());
            }
            org.eclipse.swt.widgets.Label label = widgets(shellOf(d), org.eclipse.swt.widgets.Label.class).stream()
                    .filter(l -> l.getText().equals("Folder:")).findFirst().orElseThrow();
            List<org.eclipse.swt.widgets.Control> fields = Arrays.asList(label.getParent().getChildren());
            ((Text) fields.get(fields.indexOf(label) + 1)).setText(folder.toString());
            press(d, "Finish");
        });
        click("Export Documents");
        // The file is named after the collection people.
        Path file = folder.resolve("people.json");
        // The export finishes in the background, so this polls the file. A read that fails on a
        // missing or partly written file counts as not ready.
        waitUntil(() -> {
            try {
                return FileSource.fromPath(file).readDocuments().size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The file holds exactly documents 2 and 3 in selection order, equal to what the server
        // stores.
        assertEquals(List.of(stored(2), stored(3)), FileSource.fromPath(file).readDocuments());
    }
}
