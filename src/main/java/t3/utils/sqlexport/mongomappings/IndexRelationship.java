/*
 * Adds an integer column to the owner's table and fills it, for each row, with the index of the
 * innermost array element the session is converting. collectColumns must run before convert, which
 * writes to the column it resolved. toMap saves the index so that RelationshipFactory can rebuild
 * the relationship.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;

import app.utils.document.DocumentNode;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.utils.sqlexport.tables.SqlCellValue;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlResult;

/**
 * Attached to a link: the position of the current array element, in a column of the owner's table.
 */
class IndexRelationship extends Relationship {
    private final int index;
    private SqlColumn column;

    public IndexRelationship(int index) {
        this.index = index;
    }

    @Override
    public void collectColumns(List modified) {
        // The index is part of the column name, so an index of 2 gives "INDEX2".
        column = getSqlTable().resolveColumn("INDEX" + index, SqlType.INT32, new SqlTypeInfo(SqlType.INT32));
    }

    @Override
    public SqlTable getSqlTable() {
        return owner.getSqlTable();
    }

    @Override
    public SqlResult convert(SqlRecordSession session, DocumentNode node) {
        // The session's element index is null when no frame is an array element.
        return SqlResult.of(SqlCellValue.of(session.getElementIndex(), column));
    }

    @Override
    public Map toMap() {
        Map result = super.toMap();
        result.put("index", index);
        return result;
    }
}
