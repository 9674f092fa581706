/*
 * Listens to one table column. A resize stores the column's width in the view state, and a move
 * lets the view take over the new column order.
 */
package t3.utils.docsview.tableview;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import app.utils.docsview.DocsTableViewState;
import t3.utils.table.DataColumn;

/**
 * Keeps the width the user gives an open column, and the order the user drags the columns into.
 */
class ColumnResizeHandler implements ControlListener {

    private final DocsTableView view;
    private final DataColumn axisColumn;
    private final LevelColumn column;
    private final DocsTableViewState state;
    private final int collapsedWidth;

    ColumnResizeHandler(DocsTableView view, DataColumn axisColumn, LevelColumn column, DocsTableViewState state, int collapsedWidth) {
        this.view = view;
        this.axisColumn = axisColumn;
        this.column = column;
        this.state = state;
        this.collapsedWidth = collapsedWidth;
    }

    @Override
    public void controlResized(ControlEvent e) {
        // A collapsed column, or one exactly at the collapsed width, stores nothing. This keeps
        // the narrow collapsed width from replacing the width remembered for the open column.
        if (!state.isCollapsed(column) && axisColumn.getWidth() != collapsedWidth) {
            state.setWidth(column, axisColumn.getWidth());
        }
    }

    @Override
    public void controlMoved(ControlEvent e) {
        // Only an actual reorder of the table asks the view to reorder its columns.
        if (view.table.isReordered()) {
            view.reorderColumns(false);
        }
    }
}
