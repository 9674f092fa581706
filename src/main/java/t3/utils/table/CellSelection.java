/*
 * Holds selected rows and an optional focus column. Each with-method returns a new selection and
 * leaves this one unchanged.
 */
package t3.utils.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A cell selection of a {@link DataTable}: the selected rows (the table's input objects) and the
 * focused column of the selection.
 */
public final class CellSelection {

    private final List rows;
    private final DataColumn focusColumn;

    CellSelection(List rows, DataColumn focusColumn) {
        this.rows = rows;
        this.focusColumn = focusColumn;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so later writes to the array's
     * elements show here.
     */
    public static CellSelection of(Object[] rows) {
        return new CellSelection(Arrays.asList(rows), null);
    }

    public static CellSelection ofAll(Collection rows) {
        return new CellSelection(new ArrayList(rows), null);
    }

    /**
     * Copies the rows into a new list and keeps the focus column.
     */
    public CellSelection withRows(List rows) {
        return new CellSelection(new ArrayList(rows), focusColumn);
    }

    /**
     * The new selection shares this one's row list.
     */
    public CellSelection withColumn(DataColumn column) {
        return new CellSelection(rows, column);
    }

    public List getRowKeys() {
        return rows;
    }

    public Optional<DataColumn> getFocusColumn() {
        return Optional.ofNullable(focusColumn);
    }
}
