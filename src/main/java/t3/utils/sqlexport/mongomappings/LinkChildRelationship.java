package t3.utils.sqlexport.mongomappings;

import java.util.List;

import app.utils.document.DocumentNode;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.utils.sqlexport.tables.SqlCellValue;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlResult;

/**
 * The owner's values go into rows of a table of their own, each holding the key of the parent's
 * row (the root's table has no parent).
 */
public class LinkChildRelationship extends Relationship {
    protected SqlTable table;
    protected SqlTable parentTable;
    private SqlColumn link;

    @Override
    public void collectColumns(List modified) {
        parentTable = owner.getParent() == null ? null : owner.getParent().getSqlTable();
        table = records().createTable(getTableName());
        link = parentTable == null ? null : linkColumn();
    }

    /**
     * The column of the link: here the parent row's key, in the owner's table.
     */
    protected SqlColumn linkColumn() {
        SqlColumn key = parentTable.getKeyColumn();
        return table.resolveColumn(parentTable.getName() + "_" + key.name(), SqlType.INT64, new SqlTypeInfo(SqlType.INT64));
    }

    protected Long linkKey(SqlRecordSession session) {
        return session.getKey(parentTable);
    }

    @Override
    public SqlTable getSqlTable() {
        return table;
    }

    /**
     * A new row of the table, with its key and its link.
     */
    @Override
    public SqlResult convert(SqlRecordSession session, DocumentNode node) {
        SqlResult result = records().createRecord(session, table);
        if (link != null) {
            result.merge(SqlResult.of(SqlCellValue.of(linkKey(session), link)));
        }
        return result.merge(super.convert(session, node));
    }

    private RecordFactory records() {
        return ((ContainerMapping) owner).createRecordFactory();
    }
}
