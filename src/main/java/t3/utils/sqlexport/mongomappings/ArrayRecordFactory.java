package t3.utils.sqlexport.mongomappings;

import t3.utils.sqlexport.tables.SqlTable;

/**
 * Makes the rows of the elements of an array. They are told apart by the parent's key and their
 * index, so the table gets a key column only when rows of other tables link to them.
 */
class ArrayRecordFactory extends RecordFactory {

    ArrayRecordFactory(ArrayRowsMapping mapping) {
        super(mapping);
    }

    @Override
    public SqlTable createTable(String name) {
        return getTable(name);
    }
}
