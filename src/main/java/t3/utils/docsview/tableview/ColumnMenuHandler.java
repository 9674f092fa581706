/*
 * Fills a column header's context menu each time a menu is passed in. Every item is a push item
 * whose action runs when it is selected. The labels of the toggle items, and whether each item is
 * enabled, are decided from the state when the menu is filled. Both sort items go through the
 * header click handler's sort, so a later header click continues from the order chosen here.
 */
package t3.utils.docsview.tableview;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.docsview.DocsTableViewState;
import t3.utils.table.DataColumn;

/**
 * The menu of a column's header: sort the rows by it, collapse or mark it, size it to its content,
 * open its objects or arrays below the level, or add a column by name.
 */
class ColumnMenuHandler implements Consumer<Menu> {

    private final DocsTableView view;
    private final DataColumn axisColumn;
    private final LevelColumn column;
    private final DocsTableViewState state;

    ColumnMenuHandler(DocsTableView view, DataColumn axisColumn, LevelColumn column, DocsTableViewState state) {
        this.view = view;
        this.axisColumn = axisColumn;
        this.column = column;
        this.state = state;
    }

    @Override
    public void accept(Menu menu) {
        item(menu, "Sort &Ascending", true, () -> ColumnHeaderClickHandler.sort(view, column, state, SortOrder.ASCENDING));
        item(menu, "Sort &Descending", true, () -> ColumnHeaderClickHandler.sort(view, column, state, SortOrder.DESCENDING));
        new MenuItem(menu, SWT.SEPARATOR);
        // The label depends on whether the state has this column collapsed.
        item(menu, state.isCollapsed(column) ? "&Expand Column" : "&Collapse Column", true, () -> view.toggleSort(axisColumn, column));
        // Flips the state's mark for this column in the current data, then updates the owner's
        // state and shows the same data again.
        item(menu, state.isMarked(view.getData(), column) ? "&Unmark Column" : "&Mark Column", true, () -> {
            state.setMarked(view.getData(), column, !state.isMarked(view.getData(), column));
            view.owner.updateState(view.getData());
            view.owner.showData(view.getData());
        });
        // Disabled for a collapsed column. It packs the table column that shows this level column.
        item(menu, "Size to &Content", !state.isCollapsed(column), () -> view.table.packColumn(view.table.indexOf(axisColumn)));
        // Only columns that show a field of the rows and hold objects or arrays can be opened.
        boolean container = column instanceof ColumnWrapper && (column.getType() == app.utils.document.FieldType.OBJECT
                || column.getType() == app.utils.document.FieldType.ARRAY);
        item(menu, "&Open Column", container, () -> view.owner.showData(view.getData().withTypeOf(column, column.getType())));
        new MenuItem(menu, SWT.SEPARATOR);
        item(menu, "Add Co&lumn...", true, () -> {
            // The validator keeps OK disabled while the name is blank. An accepted name is trimmed
            // and added with a null type.
            InputDialog dialog = new InputDialog(view.getShell(), "Add Column", "Name of the field to show:", "", text -> text.isBlank() ? "Enter a name" : null);
            if (dialog.open() == Window.OK) {
                view.addColumn(dialog.getValue().trim(), null);
            }
        });
    }

    private static void item(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        // Every push item in the menu is made here, so a disabled item still carries its action
        // but cannot be chosen.
        item.addListener(SWT.Selection, e -> action.run());
    }
}
