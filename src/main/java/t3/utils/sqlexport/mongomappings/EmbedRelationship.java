package t3.utils.sqlexport.mongomappings;

import java.util.List;

import t3.utils.sqlexport.tables.SqlTable;

/**
 * The owner's values go into the parent's row.
 */
public class EmbedRelationship extends Relationship {

    @Override
    public void collectColumns(List modified) {
        // the parent's table is resolved already, and embedding needs no link columns
    }

    @Override
    public SqlTable getSqlTable() {
        return owner.getParent().getSqlTable();
    }
}
