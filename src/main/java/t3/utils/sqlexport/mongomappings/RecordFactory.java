package t3.utils.sqlexport.mongomappings;

import t3.utils.sqlexport.tables.SqlCellValue;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlResult;

/**
 * Makes the rows of the table of a mapping that has one: the table, and the key of each row.
 */
class RecordFactory {
    protected final ContainerMapping mapping;

    public RecordFactory(ContainerMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * The table with its key column, named as asked or else after the parent's table and the
     * mapping's path in it (the root's after the collection).
     */
    public SqlTable createTable(String name) {
        SqlTable table = getTable(name);
        table.getKeyColumn();
        return table;
    }

    protected SqlTable getTable(String name) {
        ObjectMapping parent = mapping.getParent();
        if (name == null) {
            name = parent == null ? mapping.getColumn().getName() : parent.getSqlTable().getName() + "_" + Relationship.pathInTable(mapping);
        }
        return mapping.getRootContext().getTable(name);
    }

    /**
     * A new row: the next key, if the table has keys, which the session keeps for the rows that
     * link to it.
     */
    public SqlResult createRecord(SqlRecordSession session, SqlTable table) {
        if (!table.hasKey()) {
            return SqlResult.empty();
        }
        long key = table.nextKey();
        session.setKey(table, key);
        return SqlResult.of(SqlCellValue.of(key, table.getKeyColumn()));
    }
}
