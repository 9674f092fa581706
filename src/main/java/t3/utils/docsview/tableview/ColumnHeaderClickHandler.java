/*
 * Turns a header click into a row sort. widgetSelected picks the order; the static sort records it
 * in the view state and shows the re-sorted data. The column menu uses sort as well.
 */
package t3.utils.docsview.tableview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.docsview.DocsTableViewState;

/**
 * A click on a header sorts the rows by the column: ascending, descending, then as given.
 */
class ColumnHeaderClickHandler extends SelectionAdapter {

    private final DocsTableView view;
    private final LevelColumn column;
    private final DocsTableViewState state;

    ColumnHeaderClickHandler(DocsTableView view, LevelColumn column, DocsTableViewState state) {
        this.view = view;
        this.column = column;
        this.state = state;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Clicking the column that is already the sort field moves to the next order after the
        // stored one; clicking any other column starts with ascending.
        SortOrder order = column.getName().equals(state.getRowSortField()) ? state.getRowSortOrder().next() : SortOrder.ASCENDING;
        sort(view, column, state, order);
    }

    static void sort(DocsTableView view, LevelColumn column, DocsTableViewState state, SortOrder order) {
        state.setRowSort(column.getName(), order);
        // The sorted data is made from the current data, keyed by the column's name, the same key
        // stored as the sort field.
        view.owner.showData(view.getData().sortByField(column.getName(), order));
    }
}
