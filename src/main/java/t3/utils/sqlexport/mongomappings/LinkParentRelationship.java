package t3.utils.sqlexport.mongomappings;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.utils.sqlexport.tables.SqlColumn;

/**
 * The owner's values go into a row of a table of their own, whose key the parent's row holds.
 */
public class LinkParentRelationship extends LinkChildRelationship {

    @Override
    public RelationshipEndpoint getEndpoint() {
        return new ChildLinkEndpoint(owner);
    }

    @Override
    protected SqlColumn linkColumn() {
        SqlColumn key = table.getKeyColumn();
        return parentTable.resolveColumn(Relationship.pathInTable(owner) + "_" + key.name(), SqlType.INT64, new SqlTypeInfo(SqlType.INT64));
    }

    @Override
    protected Long linkKey(SqlRecordSession session) {
        return session.getKey(table);
    }
}
