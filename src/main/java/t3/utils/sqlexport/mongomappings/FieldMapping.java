/*
 * Base for mappings that turn a document field into SQL cells: it holds the schema column, an
 * ignored flag, a type-mismatch warning switch and an optional relationship that supplies the SQL
 * table. A mapping counts as bound only when its parent is bound and contains it; column
 * collection, session processing and change propagation do nothing for ignored or unbound
 * mappings. processSession enters the session, lets the subclass convert through convertElements,
 * then exits. The shared type checks fall back to SQL null on failed conversion, and the map
 * serialization and factory methods pick a subclass from a stored type tag or from the schema
 * type.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import t3.sqlnosql.tosql.SqlConverter;
import t3.sqlnosql.tosql.SqlNullValue;
import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.SqlValue;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.sqlexport.schema.SchemaArray;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.schema.SchemaObject;
import t3.utils.sqlexport.schema.SchemaScalarType;
import t3.utils.sqlexport.schema.SchemaType;
import t3.utils.sqlexport.tables.SqlTable;
import t3.utils.sqlexport.tables.SqlContext;
import t3.utils.sqlexport.tables.SqlResult;

public abstract class FieldMapping extends BaseMapping {
    private SchemaField column;
    private boolean ignored;
    private Relationship relationship;
    /**
     * Starts true; it only controls warning logs, never whether a value is skipped or replaced by
     * null.
     */
    private boolean warnOnTypeMismatch;

    public FieldMapping(SchemaField column) {
        this.column = column;
        this.warnOnTypeMismatch = true;
    }

    /**
     * The relationship is copied and re-owned so the two mappings never share one, while the
     * column reference itself is shared.
     */
    public FieldMapping(FieldMapping source) {
        super(source);
        this.column = source.column;
        this.ignored = source.ignored;
        this.warnOnTypeMismatch = source.warnOnTypeMismatch;
        if (source.relationship != null) {
            this.relationship = source.relationship.copy();
            this.relationship.setOwner(this);
        }
    }

    abstract public FieldMapping copyNode();

    @Override
    public boolean isBound() {
        // With no parent this returns false; otherwise it checks each ancestor up the chain.
        ObjectMapping parent = getParent();
        return parent != null && parent.isBound() && parent.contains(this);
    }

    @Override
    final protected void clearBindings() {
        copyBindingFrom(null);
        copyStateFrom(null);
    }

    @Override
    public FieldMapping getRoot() {
        ObjectMapping parent = getParent();
        if (parent != null) {
            return parent.getRoot();
        }
        return this;
    }

    /**
     * Copies only from an instance of this mapping's runtime class or a subclass of it; for any
     * other source nothing is copied and no change is reported.
     */
    final public void copyFrom(FieldMapping source) {
        Class me = getClass();
        if (me.isInstance(source)) {
            @SuppressWarnings("unchecked")
            FieldMapping field = (FieldMapping) me.cast(source);
            warnOnTypeMismatch = field.warnOnTypeMismatch;
            copyBindingFrom(field);
            copyStateFrom(field);
            notifyChanged();
        }
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean value) {
        setIgnoredField(value);
        notifyChanged();
    }

    protected void setIgnoredField(boolean value) {
        ignored = value;
    }

    public boolean isWarnOnTypeMismatch() {
        return warnOnTypeMismatch;
    }

    public void setWarnOnTypeMismatch(boolean value) {
        warnOnTypeMismatch = value;
        notifyChanged();
    }

    abstract protected void copyBindingFrom(FieldMapping source);

    abstract protected void copyStateFrom(FieldMapping source);

    protected void notifyChanged() {
        propagateChange(this);
    }

    /**
     * Passes the original mapping upward through bound parents; the walk stops at the first
     * unbound mapping.
     */
    protected void propagateChange(FieldMapping origin) {
        ObjectMapping parent = getParent();
        if (isBound()) {
            parent.propagateChange(origin);
        }
    }

    public ObjectMapping getParent() {
        return (ObjectMapping)super.getParentNode();
    }

    public SchemaField getColumn() {
        return this.column;
    }

    public String qualifiedName(String separator) {
        return buildPath(separator, null);
    }

    /**
     * Prefixes parent names until origin or the top is reached, e.g. for a > b > c with separator
     * "." it gives "a.b.c" with origin null and "b.c" with origin a.
     */
    public String buildPath(String separator, FieldMapping origin) {
        String result = getColumn().getName();
        ObjectMapping parent = getParent();
        if (parent != null && parent != origin) {
            result = parent.buildPath(separator, origin) + separator + result;
        }
        return result;
    }

    /**
     * Asks the top of the chain; the result is null when there is no parent.
     */
    public SqlContext getRootContext() {
        SqlContext result = null;
        ObjectMapping parent = getParent();
        if (parent != null) {
            result = parent.getRootContext();
        }
        return result;
    }

    public Map getRootProperties() {
        Map result = null;
        ObjectMapping parent = getParent();
        if (parent != null) {
            result = parent.getRootProperties();
        }
        return result;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public String getSqlTableName() {
        String result = null;
        SqlTable sqlTable = getSqlTable();
        if (sqlTable != null) {
            result = sqlTable.getName();
        }
        return result;
    }

    public SqlTable getSqlTable() {
        SqlTable result = null;
        if (relationship != null) {
            result = relationship.getSqlTable();
        }
        return result;
    }

    /**
     * The index is taken from the parent; a mapping with no parent reports 0.
     */
    public int getIndex() {
        if (getParent() != null) {
            return getParent().getIndex();
        }
        return 0;
    }

    @Override
    public void collectColumns(List modified) {
        // Relationship columns come first because resolveSqlColumn resolves against
        // getSqlTable(), which comes from the relationship.
        if (!isIgnored() && isBound()) {
            collectRelationshipColumns(modified);
            resolveSqlColumn(modified);
            collectRelationshipFields(modified);
        }
    }

    protected void setRelationship(Relationship value) {
        // When leaving an embedded relationship, the nearest non-embedded ancestor that links to this child gets an index relationship.
        if (getRelationship() != null && getRelationship() instanceof EmbedRelationship && !(value instanceof EmbedRelationship)) {
            FieldMapping anchor = this;
            // Climbs past embedded relationships to the nearest ancestor whose relationship is not
            // embedded, which may have none.
            while (anchor != null && anchor.getRelationship() instanceof EmbedRelationship) {
                anchor = anchor.getParent();
            }
            if (anchor != null && anchor.getRelationship() != null) {
                RelationshipEndpoint anchorEndpoint = anchor.getRelationship().getEndpoint();
                if (anchorEndpoint instanceof ChildLinkEndpoint) {
                    ChildLinkEndpoint anchorChildEndpoint = (ChildLinkEndpoint)anchorEndpoint;
                    FieldMapping child = anchorChildEndpoint.getChild();
                    // The index relationship is attached only when that ancestor's child-link
                    // endpoint points to this mapping.
                    if (child == this) {
                        IndexRelationship indexRelationship = new IndexRelationship(getIndex());
                        anchor.getRelationship().attach(indexRelationship);
                    }
                }
            }
        }
        // The old relationship is released before the new one takes ownership; passing the current
        // relationship again keeps it owned.
        if (relationship != null && relationship != value) {
            relationship.setOwner(null);
        }
        relationship = value;
        if (relationship != null) {
            relationship.setOwner(this);
        }
    }

    protected void collectRelationshipColumns(List modified) {
        if (relationship != null) {
            relationship.collectColumns(modified);
        }
    }

    protected void collectRelationshipFields(List modified) {
        if (relationship != null) {
            relationship.collectFields(modified);
        }
    }

    abstract protected void resolveSqlColumn(List modified);

    /**
     * Runs onSessionStart between enter and exit without a document node, and does nothing when
     * ignored or unbound.
     */
    final public void processSession(SqlRecordSession session) {
        if (!isIgnored() && isBound()) {
            session.enter(this, null);
            onSessionStart(session);
            session.exit();
        }
    }
    protected void onSessionStart(SqlRecordSession session) {
    }
    @Override
    final public SqlResult processSession(SqlRecordSession session, DocumentNode node) {
        // Ignored or unbound mappings return an empty result without entering the session.
        SqlResult result = SqlResult.empty();
        if (!isIgnored() && isBound()) {
            session.enter(this, node);
            result = convertElements(session, node);
            session.exit();
        }
        return result;
    }

    protected SqlResult convertViaRelationship(SqlRecordSession session, DocumentNode node) {
        // Requires a relationship; with none set this throws NullPointerException.
        return relationship.convert(session, node);
    }

    abstract protected SqlResult convertElements(SqlRecordSession session, DocumentNode node);

    /**
     * Null and undefined values, and UNKNOWN or MIXED columns, accept anything; otherwise the
     * types must match, except that an OBJECT column also accepts DOCUMENT.
     */
    protected boolean isTypeCompatible(DocumentNode node) {
        if (isNullOrUndefined(node)) {
            return true;
        }
        final FieldType elementType = node.getType();
        final SchemaType columnType = getColumn().getType();
        if (columnType == SchemaScalarType.UNKNOWN || columnType == SchemaScalarType.MIXED) {
            return true;
        }
        final FieldType fieldType = columnType.getFieldType();
        // For a NUMBER column and a STRING value this returns false; for an OBJECT column with a
        // non-OBJECT value it falls through to the DOCUMENT check.
        if (fieldType == elementType || fieldType != FieldType.OBJECT) {
            return fieldType == elementType;
        }
        // An OBJECT column also accepts DOCUMENT values
        return elementType == FieldType.DOCUMENT;
    }

    static protected boolean isNullOrUndefined(DocumentNode node) {
        return (node == null || node.getType() == FieldType.NULL || node.getType() == FieldType.UNDEFINED);
    }

    /**
     * Both check methods accept the same values and differ only in the logged suffix; the caller
     * chooses between null and skipping.
     */
    protected boolean checkTypeOrUseNull(SqlRecordSession session, DocumentNode node) {
        if (isTypeCompatible(node)) {
            return true;
        }
        if (warnOnTypeMismatch) {
            logTypeMismatch(session, node, "Using 'null'.");
        }
        return false;
    }

    protected boolean checkTypeOrSkip(SqlRecordSession session, DocumentNode node) {
        if (isTypeCompatible(node)) {
            return true;
        }
        if (warnOnTypeMismatch) {
            logTypeMismatch(session, node, "Skipping it.");
        }
        return false;
    }

    protected void logTypeMismatch(SqlRecordSession session, DocumentNode node, String suffix) {
        String message = "Value has unexpected type '" + node.getType() + "'.";
        if (suffix != null) {
            message += " " + suffix;
        }
        session.getLogger().warn(message);
    }

    /**
     * Only IllegalArgumentException is caught and turned into a typed SQL null; other exceptions
     * reach the caller.
     */
    protected SqlValue convertToSql(SqlRecordSession session, DocumentNode node, SqlType sqlType) {
        SqlValue result;
        try {
            result = SqlConverter.convert(sqlType, node);
        } catch (IllegalArgumentException e) {
            if (warnOnTypeMismatch) {
                logConversionError(session, node, sqlType, "Skipping it.");
            }
            result = new SqlNullValue(sqlType);
        }
        return result;
    }

    protected void logConversionError(SqlRecordSession session, DocumentNode node, SqlType sqlType, String suffix) {
        String message = "Cannot convert value of MongoDB type '" + node.getType() + "' to SQL type '" + sqlType + "'.";
        if (suffix != null) {
            message += " " + suffix;
        }
        session.getLogger().warn(message);
    }

    @Override
    protected Map toMap() {
        // The keys written here are the ones loadFromMap and columnFromMap read back.
        Map result = new HashMap();
        result.put("fieldName", column.getName());
        result.put("fieldType", column.getType().getFieldType().toEnumString());
        result.put("fieldVirtual", column.isMultiple());

        result.put("ignore", ignored);
        result.put("warnOnFieldTypeMismatch", warnOnTypeMismatch);
        if (relationship != null) {
            result.put("relationship", relationship.toMap());
        }
        return result;
    }

    @Override
    protected void loadFromMap(Map source) {
        columnFromMap(getParent(), source);
        // Both flags are unboxed from the map, so a missing key raises NullPointerException.
        ignored = (Boolean)source.get("ignore");
        warnOnTypeMismatch = (Boolean) source.get("warnOnFieldTypeMismatch");
        Map relationshipSource = (Map)source.get("relationship");
        if (relationshipSource != null) {
            relationship = RelationshipFactory.create(this, relationshipSource);
        }
    }

    /**
     * Reuses the parent's child column when both name and field type match; e.g. a stored "age"
     * NUMBER next to a parent column "age" STRING builds a new column instead.
     */
    protected static SchemaField columnFromMap(ObjectMapping parent, Map source) {
        String name = (String)source.get("fieldName");
        FieldType fieldType = FieldType.valueOf((String)source.get("fieldType"));
        boolean multiple = (Boolean)source.get("fieldVirtual");
        if (parent != null) {
            List children = parent.getChildColumns();
            Optional match = children.stream().filter(column -> name.equals(((SchemaField)column).getName())).findFirst();
            if (match.isPresent() && ((SchemaField)match.get()).getType().getFieldType().equals(fieldType)) {
                return (SchemaField)match.get();// Reuse the parent's existing column of the same name and type
            }
        }
        // The new column is attached to the parent's column, or to none when there is no parent.
        SchemaType value = SchemaField.buildValueOf(new DocumentNode(name, fieldType), false);
        SchemaField parentColumn = parent == null ? null : parent.getColumn();
        return new SchemaField(parentColumn, name, value, multiple);
    }

    public static FieldMapping createFromMap(ObjectMapping parent, Map source) {
        // An unknown type name makes valueOf throw IllegalArgumentException; a known constant
        // outside the branches below returns null.
        MongoMappingType mongoMappingType = MongoMappingType.valueOf((String)source.get("type"));
        if (MongoMappingType.SCHEMA == mongoMappingType) {
            return CollectionMapping.createFromMap(parent, source);
        } else if (MongoMappingType.PRIMITIVE == mongoMappingType) {
            return PrimitiveMapping.fromMap(parent, source);
        } else if (MongoMappingType.OBJECT == mongoMappingType) {
            return ObjectFieldMapping.fromMap(parent, source);
        } else if (MongoMappingType.ARRAY_ELEMENTS_TO_ROWS == mongoMappingType) {
            return ArrayRowsMapping.fromMap(parent, source);
        } else if (MongoMappingType.ARRAY_ELEMENTS_TO_COLUMNS == mongoMappingType) {
            return ArrayColumnsMapping.fromMap(parent, source);
        }
        return null;
    }

    /**
     * Arrays default to element rows, and any schema type outside the three known kinds falls back
     * to a primitive mapping.
     */
    public static FieldMapping createFor(SchemaField column) {
        FieldMapping result;
        SchemaType columnType = column.getType();
        if (columnType instanceof SchemaScalarType) {
            result = new PrimitiveMapping(column);
        } else if (columnType instanceof SchemaObject) {
            result = new ObjectFieldMapping(column);
        } else if (columnType instanceof SchemaArray) {
            result = new ArrayRowsMapping(column);
        } else {
            result = new PrimitiveMapping(column);
        }
        return result;
    }

    /**
     * Only object field mappings get a relationship here. Other object modes leave the existing
     * relationship unchanged.
     */
    static public void applyObjectMode(FieldMapping mapping, ObjectMode objectMode) {
        if (mapping instanceof ObjectFieldMapping) {
            if (ObjectMode.EMBED_OBJECTS == objectMode) {
                mapping.setRelationship(new EmbedRelationship());
            } else if (ObjectMode.LINK_OBJECTS_ON_CHILD == objectMode) {
                mapping.setRelationship(new LinkChildRelationship());
            } else if (ObjectMode.LINK_OBJECTS_ON_PARENT == objectMode) {
                mapping.setRelationship(new LinkParentRelationship());
            }
        }
    }

    @Override
    public MappingNode getParentNode() {
        return getParent();
    }

    @Override
    public MappingNode copyTreeNode() {
        return copyNode();
    }
}
