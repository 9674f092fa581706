package t3.utils.sqlexport.tables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;

/**
 * A table of the export: its name, its columns in the order the mappings resolved them, and the
 * keys of its rows.
 */
public class SqlTable {
    /** The name of the column of the row keys, that rows of linked tables refer to. */
    public static final String KEY = "ID";

    private final String name;
    private final Map<String, SqlColumn> columns = new LinkedHashMap<>();
    private long lastKey;

    SqlTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<SqlColumn> getColumns() {
        return columns.values();
    }

    /**
     * The column of this name; the first mapping to ask for it gives its type.
     */
    public SqlColumn resolveColumn(String name, SqlType type, SqlTypeInfo typeInfo) {
        return columns.computeIfAbsent(name, n -> new SqlColumn(this, n, type, typeInfo));
    }

    /**
     * The column of the row keys, made when first asked for.
     */
    public SqlColumn getKeyColumn() {
        return resolveColumn(KEY, SqlType.INT64, new SqlTypeInfo(SqlType.INT64));
    }

    public boolean hasKey() {
        return columns.containsKey(KEY);
    }

    /**
     * The key of a new row: 1, 2, 3... in one export.
     */
    public long nextKey() {
        return ++lastKey;
    }
}
