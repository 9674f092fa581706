package t3.utils.sqlexport.tables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.sqlnosql.tosql.SqlValue;

/**
 * The rows that mappings make of a value: one open row per table, which the cells of one record
 * are merged into, and the rows that are complete. A row maps columns to values; columns that it
 * lacks are null.
 */
public class SqlResult {
    private final Map<SqlTable, Map<SqlColumn, SqlValue>> open = new LinkedHashMap<>();
    private final List<Map<SqlColumn, SqlValue>> rows = new ArrayList<>();

    public static SqlResult empty() {
        return new SqlResult();
    }

    public static SqlResult of(SqlCellValue cell) {
        SqlResult result = new SqlResult();
        result.openRow(cell.column().table()).put(cell.column(), cell.value());
        return result;
    }

    /**
     * Adds the other's cells to the open rows of their tables, and its complete rows to these.
     */
    public SqlResult merge(SqlResult other) {
        other.open.forEach((table, row) -> openRow(table).putAll(row));
        rows.addAll(other.rows);
        return this;
    }

    /**
     * Adds the other's open rows, as complete rows, and its complete rows.
     */
    public SqlResult appendRows(SqlResult other) {
        rows.addAll(other.open.values());
        rows.addAll(other.rows);
        return this;
    }

    /**
     * The open rows, then the complete ones.
     */
    public List<Map<SqlColumn, SqlValue>> getRows() {
        List<Map<SqlColumn, SqlValue>> result = new ArrayList<>(open.values());
        result.addAll(rows);
        return result;
    }

    private Map<SqlColumn, SqlValue> openRow(SqlTable table) {
        return open.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }
}
