package t3.utils.sqlexport.tables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of one export, by name, in the order the mappings made them.
 */
public class SqlContext {
    private final Map<String, SqlColumnSource> tables = new LinkedHashMap<>();

    /**
     * The table of this name, made when first asked for.
     */
    public SqlColumnSource getTable(String name) {
        return tables.computeIfAbsent(name, SqlColumnSource::new);
    }

    public Collection<SqlColumnSource> getTables() {
        return tables.values();
    }
}
