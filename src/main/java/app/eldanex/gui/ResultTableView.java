/*
 * Runs a supplier of server documents and shows them in a closable tab of the main window's tab
 * folder. open calls the supplier once before building any widget, so a failing first call shows
 * only an error dialog. Later calls come from the Refresh button and rebuild the same table in
 * place. fill takes the columns from the documents themselves, and showTab ties the control's
 * lifetime to its tab.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.gui.dialogs.ErrorDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.text.TextRenderer;

/**
 * A tab with documents that a server command answers, as a table with a column per field, and a
 * Refresh button that asks the server again.
 */
public final class ResultTableView {

    /**
     * One shared renderer for cell values that are neither strings nor numbers.
     */
    private static final TextRenderer renderer = new TextRenderer();

    private ResultTableView() {
    }

    /**
     * Opens the tab with the rows; null, after showing the error, if the server refuses them.
     */
    public static Table open(String title, Supplier<List<Document>> rows) {
        List<Document> first;
        try {
            first = rows.get();
        } catch (RuntimeException e) {
            ErrorDialog.show(MainWindow.getShell(), title, e);
            return null;
        }
        Composite panel = new Composite(MainWindow.getInstance().getTabFolder(), SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        Button refresh = new Button(panel, SWT.PUSH);
        refresh.setText("&Refresh");
        Table table = new Table(panel, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(GridDataBuilder.createFill().build());
        fill(table, first);
        refresh.addListener(SWT.Selection, e -> {
            try {
                // If the supplier fails, fill is not reached and the rows shown before remain.
                fill(table, rows.get());
            } catch (RuntimeException ex) {
                ErrorDialog.show(panel.getShell(), title, ex);
            }
        });
        showTab(title, panel);
        return table;
    }

    /** Shows the control in a new tab of the main window. */
    static void showTab(String title, Control control) {
        CTabItem tab = new CTabItem(MainWindow.getInstance().getTabFolder(), SWT.CLOSE);
        tab.setText(title);
        tab.setControl(control);
        // Closing the tab disposes its control as well.
        tab.addDisposeListener(e -> control.dispose());
        // Brings the new tab to the front.
        tab.getParent().setSelection(tab);
    }

    private static void fill(Table table, List<Document> rows) {
        table.removeAll();
        // The columns are rebuilt on each fill because the fields can differ between answers.
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        // The union of field names in first-seen order: rows with a, b and with b, c give columns
        // a, b, c. No rows give no columns.
        List<String> fields = rows.stream().flatMap(row -> row.keySet().stream()).distinct().toList();
        fields.forEach(field -> new TableColumn(table, SWT.NONE).setText(field));
        for (Document row : rows) {
            TableItem item = new TableItem(table, SWT.NONE);
            for (int i = 0; i < fields.size(); i++) {
                Object value = row.get(fields.get(i));
                // A missing field or a null value gives an empty cell; strings and numbers print
                // as they are, and any other value goes through the renderer.
                item.setText(i, value == null ? "" : value instanceof String || value instanceof Number ? value.toString() : renderer.render(value));
            }
        }
        for (TableColumn column : table.getColumns()) {
            // Packing after all rows are in sizes each column to its widest cell.
            column.pack();
        }
    }
}
