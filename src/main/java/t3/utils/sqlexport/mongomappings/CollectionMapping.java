package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.utils.document.DocumentNode;
import t3.utils.analysis.FieldTypeStats;
import t3.utils.sqlexport.tables.SqlContext;
import t3.utils.sqlexport.schema.SchemaField;

/**
 * The mapping of the documents of a collection, the root of a mapping tree: their fields go into
 * the collection's table. It holds the tables of a binding, and properties that are saved with the
 * mapping.
 */
public class CollectionMapping extends ObjectFieldMapping {
    private final Map properties = new HashMap();
    private SqlContext context;
    private Consumer<FieldMapping> changeListener;

    public CollectionMapping(SchemaField schema) {
        super(schema);
        setRelationship(new LinkChildRelationship());
    }

    public CollectionMapping(CollectionMapping source) {
        super(source);
        properties.putAll(source.properties);
    }

    /**
     * The mapping of sampled documents, with a table named after the collection; objects are
     * embedded or linked as the mode says, arrays go to rows of tables of their own.
     */
    public static CollectionMapping create(String collection, Iterable<? extends DocumentNode> documents, ObjectMode mode) {
        CollectionMapping result = new CollectionMapping(SchemaField.createField(FieldTypeStats.analyze(collection, documents), false));
        result.buildChildren(mode);
        return result;
    }

    @Override
    public boolean isBound() {
        return true;
    }

    /**
     * The listener hears of every change in the tree, with the mapping that changed.
     */
    public void setChangeListener(Consumer<FieldMapping> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void propagateChange(FieldMapping origin) {
        if (changeListener != null) {
            changeListener.accept(origin);
        }
    }

    /**
     * Resolves the tables and columns of all mappings, which processSession's rows then go to.
     */
    public SqlContext bind() {
        collectColumns(new ArrayList());
        return context;
    }

    @Override
    public void collectColumns(List modified) {
        context = new SqlContext();
        super.collectColumns(modified);
    }

    @Override
    public SqlContext getRootContext() {
        return context;
    }

    @Override
    public Map getRootProperties() {
        return properties;
    }

    /**
     * The saved form of the mapping tree, which createFromMap reads.
     */
    @Override
    public Map toMap() {
        Map result = super.toMap();
        result.put("type", MongoMappingType.SCHEMA.name());
        result.put("properties", new HashMap(properties));
        return result;
    }

    @Override
    protected void loadFromMap(Map source) {
        super.loadFromMap(source);
        properties.putAll((Map) source.get("properties"));
    }

    public static CollectionMapping createFromMap(ObjectMapping parent, Map source) {
        CollectionMapping result = new CollectionMapping(columnFromMap(parent, source));
        result.setParent(parent);
        result.loadFromMap(source);
        return result;
    }

    @Override
    public FieldMapping copyNode() {
        return new CollectionMapping(this);
    }
}
