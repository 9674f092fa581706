package t3.utils.sqlexport.tables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of one export, by name, in the order the mappings made them.
 */
public class SqlContext {
    private final Map<String, SqlTable> tables = new LinkedHashMap<>();

    /**
     * The table of this name, made when first asked for.
     */
    public SqlTable getTable(String name) {
        return tables.computeIfAbsent(name, SqlTable::new);
    }

    public Collection<SqlTable> getTables() {
        return tables.values();
    }
}
