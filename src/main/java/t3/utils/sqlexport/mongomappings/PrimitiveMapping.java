/*
 * Maps a scalar field to one column of its relationship's table. resolveSqlColumn binds
 * boundColumn through the table and records in modified whether the binding changed;
 * convertElements then writes one cell to that column, merged with the relationship's cells, so
 * resolution must come before conversion.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.sqlnosql.tosql.SqlTypeInfo;
import t3.sqlnosql.tosql.SqlValue;
import app.utils.document.DocumentNode;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.tables.SqlCellValue;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlResult;

public class PrimitiveMapping extends ValueMapping {
    /**
     * Null until resolved, and left unchanged when the table or the column name is missing.
     */
    private SqlColumn boundColumn;

    public PrimitiveMapping(SchemaField column) {
        super(column);
    }

    public PrimitiveMapping(PrimitiveMapping source) {
        super(source);
    }

    public PrimitiveMapping copy() {
        return new PrimitiveMapping(this);
    }

    @Override
    public SqlColumn getBoundColumn() {
        return boundColumn;
    }

    @Override
    protected void resolveSqlColumn(List modified) {
        // boundColumn changes only when both the table and the name are non-null. The
        // mapping is reported as modified only when the resolved column differs; the first
        // resolution counts as a change.
        resolveBinding();
        SqlTable table = getSqlTable();
        String columnName = getColumnName();
        if (table != null && columnName != null) {
            // Type information comes from ValueMapping's type settings.
            SqlTypeInfo typeInfo = super.getTypeInfo().getTypeInfo();
            SqlColumn resolved = table.resolveColumn(columnName, typeInfo.getType(), typeInfo);
            if (!Objects.equals(boundColumn, resolved)) {
                modified.add(this);
            }
            boundColumn = resolved;
        }
    }

    @Override
    protected SqlResult convertElements(SqlRecordSession session, DocumentNode node) {
        SqlResult result = convertViaRelationship(session, node);
        // A missing node and an incompatible type both produce a null cell; a compatible value
        // that fails conversion becomes a typed SQL null in convertToSql, and null or undefined
        // nodes pass the type check and also go through conversion.
        if (node == null) { // no MongoDB value
            result = result.merge(SqlResult.of(SqlCellValue.of(null, boundColumn)));//SQL value of nullType
        } else if (checkTypeOrUseNull(session, node)) {
            SqlValue sqlValue = convertToSql(session, node, boundColumn.getSqlType());
            SqlCellValue cellValue = SqlCellValue.of(sqlValue, boundColumn);
            result = result.merge(SqlResult.of(cellValue));
        } else {
            result = result.merge(SqlResult.of(SqlCellValue.of(null, boundColumn)));//SQL value of nullType
        }
        return result;
    }

    @Override
    public Map toMap() {
        Map result = super.toMap();

        result.put("type", MongoMappingType.PRIMITIVE.name());

        return result;
    }

    public static PrimitiveMapping fromMap(ObjectMapping parent, Map source) {
        SchemaField column = columnFromMap(parent, source);
        // The parent is set before loadFromMap, which reads it.
        PrimitiveMapping result = new PrimitiveMapping(column);
        result.setParent(parent);
        result.loadFromMap(source);
        return result;
    }

    @Override
    public FieldMapping copyNode() {
        return copy();
    }

    @Override
    public MappingNode copyTreeNode() {
        return copy();
    }
}
