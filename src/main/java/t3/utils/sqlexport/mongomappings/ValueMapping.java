package t3.utils.sqlexport.mongomappings;

import java.util.Map;

import app.utils.export.SqlColumnMapping;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.sqlexport.tables.SqlColumn;
import t3.utils.sqlexport.schema.SchemaField;

/**
 * A mapping of a value to a column of the parent's row. The user may choose the column's name (the
 * binding) and SQL type (the state); what is not chosen takes defaults when the mapping is bound:
 * the field's path in the table, and the type for the field's MongoDB type.
 */
public abstract class ValueMapping extends FieldMapping {
    private SqlColumnMapping binding = new SqlColumnMapping(null, null);
    private SqlColumnMapping resolved;

    public ValueMapping(SchemaField column) {
        super(column);
        setRelationship(new EmbedRelationship());
    }

    public ValueMapping(ValueMapping source) {
        super(source);
        copyBindingFrom(source);
        copyStateFrom(source);
    }

    public abstract SqlColumn getBoundColumn();

    /**
     * The column name and type the user chose; null parts take defaults.
     */
    public SqlColumnMapping getBinding() {
        return binding;
    }

    protected void resolveBinding() {
        resolved = new SqlColumnMapping(binding.name != null ? binding.name : Relationship.pathInTable(this),
                binding.type != null ? binding.type : SqlType.of(getColumn().getType().getFieldType()));
    }

    /**
     * The name of the column, null until the mapping is bound.
     */
    public String getColumnName() {
        return resolved == null ? null : resolved.name;
    }

    /**
     * The column name and type as bound.
     */
    public SqlColumnMapping getTypeInfo() {
        return resolved;
    }

    @Override
    protected void copyBindingFrom(FieldMapping source) {
        binding.name = source == null ? null : ((ValueMapping) source).binding.name;
    }

    @Override
    protected void copyStateFrom(FieldMapping source) {
        binding.type = source == null ? null : ((ValueMapping) source).binding.type;
    }

    @Override
    protected Map toMap() {
        Map result = super.toMap();
        result.put("binding", binding.toMap());
        return result;
    }

    @Override
    protected void loadFromMap(Map source) {
        super.loadFromMap(source);
        binding = SqlColumnMapping.fromMap((Map) source.get("binding"));
    }
}
