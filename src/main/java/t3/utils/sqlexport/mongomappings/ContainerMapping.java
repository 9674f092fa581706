package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import t3.utils.sqlexport.schema.SchemaContainerType;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.sqlexport.schema.SchemaScalarType;

/**
 * A mapping with a child mapping per field of the object it maps (or per element type of the
 * array). Its values go into the parent's row, or for repeating mappings into rows of a table of
 * their own.
 */
public abstract class ContainerMapping extends ObjectMapping {
    private final List<FieldMapping> children = new ArrayList<>();

    public ContainerMapping(SchemaField column) {
        super(column);
        setRelationship(isRepeating() ? new LinkChildRelationship() : new EmbedRelationship());
        clearBindings();
    }

    /**
     * Copies the settings, not the children.
     */
    public ContainerMapping(ContainerMapping source) {
        super(source);
    }

    public List<FieldMapping> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public boolean contains(FieldMapping child) {
        return children.contains(child);
    }

    @Override
    public List getChildColumns() {
        return ((SchemaContainerType) getColumn().getType()).getFields();
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    public void addChild(FieldMapping child) {
        registerChild(child, children.isEmpty() ? null : children.get(children.size() - 1));
    }

    /**
     * Puts the replacement in the child's place, for example an ArrayColumnsMapping in place of an
     * ArrayRowsMapping.
     */
    public boolean replaceChild(FieldMapping child, FieldMapping replacement) {
        int at = children.indexOf(child);
        if (at < 0 || !canBeReplaced(child)) {
            return false;
        }
        unregisterChild(child);
        return registerChild(replacement, at == 0 ? null : children.get(at - 1));
    }

    public boolean removeChild(FieldMapping child) {
        return canBeDeleted(child) && unregisterChild(child);
    }

    /**
     * Adds the child after another (first when that is null).
     */
    protected boolean registerChild(FieldMapping child, FieldMapping after) {
        if (!acceptsChild(child) || children.contains(child)) {
            return false;
        }
        children.add(children.indexOf(after) + 1, child);
        child.setParent(this);
        notifyChanged();
        return true;
    }

    protected boolean unregisterChild(FieldMapping child) {
        if (!children.remove(child)) {
            return false;
        }
        notifyChanged();
        return true;
    }

    /**
     * A field name is mapped once.
     */
    public boolean acceptsChild(FieldMapping child) {
        return findByPath(new String[] {child.getColumn().getName()}) == null;
    }

    public boolean canBeReplaced(FieldMapping child) {
        return true;
    }

    /**
     * Fields of the schema stay (they can be ignored); added fields can go.
     */
    public boolean canBeDeleted(FieldMapping child) {
        return !getChildColumns().contains(child.getColumn());
    }

    /**
     * The mapping at the path of field names below this one, or null.
     */
    public FieldMapping findByPath(String[] path) {
        FieldMapping result = this;
        for (String name : path) {
            if (!(result instanceof ContainerMapping container)) {
                return null;
            }
            result = container.children.stream().filter(c -> c.getColumn().getName().equals(name)).findFirst().orElse(null);
        }
        return result;
    }

    /**
     * The base name with the first number that no child has.
     */
    public String nextName(String base) {
        int n = 1;
        while (findByPath(new String[] {base + n}) != null) {
            n++;
        }
        return base + n;
    }

    /**
     * Adds a mapping per child column, objects embedded or linked as the mode says.
     */
    public void buildChildren(ObjectMode objectMode) {
        for (SchemaField field : (List<SchemaField>) getChildColumns()) {
            FieldMapping mapping = createFor(field);
            addChild(mapping);
            applyObjectMode(mapping, objectMode);
            if (mapping instanceof ContainerMapping container) {
                container.buildChildren(objectMode);
            }
        }
    }

    /**
     * A new text field with a free name, not added yet.
     */
    public FieldMapping createDefaultChild() {
        FieldMapping child = createFor(new SchemaField(getColumn(), nextName("field"), SchemaScalarType.STRING));
        child.setParent(this);
        return child;
    }

    public RecordFactory createRecordFactory() {
        return new RecordFactory(this);
    }

    @Override
    protected void resolveSqlColumn(List modified) {
        for (FieldMapping child : children) {
            child.collectColumns(modified);
        }
    }

    /**
     * Copies the bindings of the source's children of the same names and kinds.
     */
    @Override
    protected void copyBindingFrom(FieldMapping source) {
        copyChildren(source, FieldMapping::copyBindingFrom);
    }

    @Override
    protected void copyStateFrom(FieldMapping source) {
        copyChildren(source, FieldMapping::copyStateFrom);
    }

    private void copyChildren(FieldMapping source, BiConsumer<FieldMapping, FieldMapping> copy) {
        for (FieldMapping child : children) {
            FieldMapping match = source == null ? null : ((ContainerMapping) source).findByPath(new String[] {child.getColumn().getName()});
            if (source == null || match != null && match.getClass() == child.getClass()) {
                copy.accept(child, match);
            }
        }
    }

    @Override
    protected Map toMap() {
        Map result = super.toMap();
        List list = new ArrayList();
        for (FieldMapping child : children) {
            list.add(child.toMap());
        }
        result.put("children", list);
        return result;
    }

    @Override
    protected void loadFromMap(Map source) {
        super.loadFromMap(source);
        for (Map child : (List<Map>) source.get("children")) {
            addChild(createFromMap(this, child));
        }
    }
}
