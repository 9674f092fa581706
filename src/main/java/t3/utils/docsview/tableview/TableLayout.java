package t3.utils.docsview.tableview;

import java.util.List;

import t3.utils.layout.SelectionState;
import t3.utils.table.DataColumn;
import t3.utils.table.DataTable;
import t3.utils.table.CellSelection;

/**
 * Where a table level stands: its selected rows (by position), its focused column (by position
 * among the level's columns) and its first visible row.
 */
public final class TableLayout {

    private final List<Integer> rows;
    private final int index;
    private final int offset;

    TableLayout(List<Integer> rows, int index) {
        this(rows, index, 0);
    }

    private TableLayout(List<Integer> rows, int index, int offset) {
        this.rows = List.copyOf(rows);
        this.index = index;
        this.offset = offset;
    }

    /** The layout of the table with this cell selection, which the table shows. */
    static TableLayout capture(DataTable table, CellSelection selection) {
        LevelColumn column = selection.getFocusColumn().map(c -> c.getUserData(LevelColumn.class)).orElse(null);
        SelectionState state = table.getSelection();
        return new TableLayout(state.rows(), column == null ? -1 : column.index, state.top());
    }

    /** The table's selection for this layout. */
    SelectionState toSelection(DataTable table) {
        int column = -1;
        List<DataColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            LevelColumn shown = columns.get(i).getUserData(LevelColumn.class);
            if (shown != null && shown.index == index) {
                column = i;
            }
        }
        return new SelectionState(rows, column, offset);
    }

    public List<Integer> getRows() {
        return rows;
    }

    int getIndex() {
        return index;
    }

    TableLayout withIndex(int index) {
        return new TableLayout(rows, index, offset);
    }

    int getOffset() {
        return offset;
    }

    TableLayout withOffset(int offset) {
        return new TableLayout(rows, index, offset);
    }
}
