/*
 * Keeps one static list of background operations and one static list of live panels, and draws the
 * operations into each panel's table. add and removeIf change the operation list and then call
 * refreshAll, which queues each panel's refresh on the UI thread. refresh rewrites the rows,
 * restores the selection by operation and fires a selection event so the toolbar handler sees it.
 * A panel joins the panel list in its constructor and leaves it when disposed.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

import t3.utils.operations.OperationItem;
import t3.utils.operations.toolbar.ToolbarHandler;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;

/**
 * The background operations that {@link TaskRunner} runs, with their progress and state, under a
 * toolbar that acts on the selected one. Every panel (the main window's, popped-out ones) shows
 * the same operations.
 */
public class OperationsPanel extends Composite {

    /**
     * Copy-on-write lists let other threads add and iterate without locks; each loop sees a
     * snapshot.
     */
    private static final List<OperationItem> operations = new CopyOnWriteArrayList<>();
    private static final List<OperationsPanel> panels = new CopyOnWriteArrayList<>();

    final Table table;
    private final ToolbarHandler controller;

    public OperationsPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.createToolbar().build());
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        table = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(GridDataBuilder.createFill().build());
        String[] titles = { "Operation", "Progress", "State" };
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(titles[i]);
            // The name column gets 400 pixels, progress and state 100 each.
            column.setWidth(i == 0 ? 400 : 100);
        }
        controller = new ToolbarHandler(this, toolBar, table);
        panels.add(this);
        // Without this, refreshAll would keep reaching the tables of closed panels.
        addDisposeListener(e -> panels.remove(this));
        // Shows operations that were queued before this panel existed.
        refresh();
    }

    static void add(OperationItem operation) {
        operations.add(operation);
        refreshAll();
    }

    public static void removeIf(Predicate<OperationItem> filter) {
        operations.removeIf(filter);
        refreshAll();
    }

    /** Shows the operations' changes in every panel; callable from any thread. */
    static void refreshAll() {
        // Each refresh goes through LayoutHelper.runInUi with the panel's table, since SWT widgets
        // may only be touched on the UI thread.
        for (OperationsPanel panel : panels) {
            LayoutHelper.runInUi(panel.table, panel::refresh);
        }
    }

    private void refresh() {
        // Kept as the operation object, not its row, so the selection follows that operation when
        // rows shift, for example after removeIf.
        OperationItem selected = getSelectedOperation().orElse(null);
        // Works on a copy so the row count and the rows agree even if another thread changes the
        // list meanwhile.
        List<OperationItem> list = new ArrayList<>(operations);
        table.setItemCount(list.size());
        for (int i = 0; i < list.size(); i++) {
            OperationItem operation = list.get(i);
            int progress = operation.getProgress();
            TableItem item = table.getItem(i);
            item.setData(operation);
            // A negative progress leaves the cell blank; 40 shows "40 %".
            item.setText(new String[] { operation.getName(), progress < 0 ? "" : progress + " %",
                    operation.getState().toString() });
        }
        // indexOf gives -1 when nothing was selected or the selected operation has been removed,
        // and then the table is deselected.
        int index = list.indexOf(selected);
        if (index < 0) {
            table.deselectAll();
        } else {
            table.setSelection(index);
        }
        // the toolbar follows the selected operation's new state
        table.notifyListeners(SWT.Selection, new Event());
    }

    public Optional<OperationItem> getSelectedOperation() {
        TableItem[] selection = table.getSelection();
        // Each row's data is the OperationItem that refresh stored in it.
        return selection.length == 0 ? Optional.empty() : Optional.of((OperationItem) selection[0].getData());
    }

    public ToolbarHandler getController() {
        return controller;
    }
}
