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
public final class DuplicateCollectionListener {

    private final List rows;
    private final DataColumn focusColumn;

    DuplicateCollectionListener(List rows, DataColumn focusColumn) {
        this.rows = rows;
        this.focusColumn = focusColumn;
    }

    public static DuplicateCollectionListener of(Object[] rows) {
        return new DuplicateCollectionListener(Arrays.asList(rows), null);
    }

    public static DuplicateCollectionListener ofAll(Collection rows) {
        return new DuplicateCollectionListener(new ArrayList(rows), null);
    }

    public DuplicateCollectionListener withRows(List rows) {
        return new DuplicateCollectionListener(new ArrayList(rows), focusColumn);
    }

    public DuplicateCollectionListener withColumn(DataColumn column) {
        return new DuplicateCollectionListener(rows, column);
    }

    public List getRowKeys() {
        return rows;
    }

    public Optional<DataColumn> getFocusColumn() {
        return Optional.ofNullable(focusColumn);
    }
}
