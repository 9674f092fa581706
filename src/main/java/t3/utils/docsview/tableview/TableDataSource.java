/*
 * Builds one level of a drill-down table over a document tree. Each instance wraps a source node
 * (a Document, an ArrayNode or a deeper node), derives its NodePath from its parent, and at
 * construction turns the given row elements into columns and a row map through TableLayoutBuilder.
 * Navigation methods (navigateTo, navigateToField, applyPath, navigateChild) create child
 * instances whose parent is the current one. Each child carries a replay function that repeats the
 * same step on another parent, and rebaseOn uses these to rebuild a whole chain on a fresh root.
 * withConfig and syncPosition rebuild a level with new configuration while keeping the selected
 * column; applyLayout is the only mutation, replacing the builder's layout and the config's diff
 * state.
 */
package t3.utils.docsview.tableview;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import app.utils.docsview.ContextMenuInfo;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.FieldDescriptor;
import app.utils.docsview.NodePath;
import app.utils.document.ArrayField;
import app.utils.document.ArrayNode;
import app.utils.document.Document;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import app.utils.document.SingleElementArray;
import t3.utils.gui.Breadcrumb;
import t3.utils.text.TextRenderer;

/**
 * Data source for one level of the table view. Navigating into member fields creates a child source whose parent is
 * this one.
 */
public final class TableDataSource  {
    
    /**
     * Node shown at this level; the constructor rejects null. It is compared by identity with the
     * parent's source and with node ancestors in findRowFor, computePath and getDisplayColumns.
     */
    private final Object source;
    private final Optional<TableDataSource> parent;
    private final FieldDescriptor field;
    private final FieldType fieldType;
    private final String label;
    private final boolean expandable;
    private final FieldType elementType;
    /**
     * Non-null exactly when a parent exists, as the constructor enforces; given a new parent it
     * rebuilds this same level under it, which rebaseOn relies on.
     */
    private final Function<TableDataSource, TableDataSource> replayAction;
    private final ImmutableList<LevelColumn> columns;
    /**
     * Maps each row key's node to that key in builder order; findRowFor looks rows up here and
     * getRows returns its values.
     */
    private final ImmutableMap<DocumentNode, ColumnKey> columnMap;
    private final NodePath path;
    private final TableViewConfig config;
    /**
     * Kept after construction so applyLayout can swap the layout later; getElements also lets
     * withConfig rebuild with the same rows.
     */
    private final TableLayoutBuilder layoutBuilder;
    /**
     * Shared renderer used by findRowFor when matching rows by rendered text.
     */
    private final TextRenderer context = new TextRenderer();
    
    /**
     * origElements become the row keys. Callers must pass a parent whenever field is non-null,
     * since the path is then extended from the parent's path.
     */
    private TableDataSource(TableViewConfig config, Object source, TableDataSource parent, Collection origElements,
        FieldDescriptor field, FieldType fieldType, String label, boolean expandable, FieldType elementType,
        Function<TableDataSource, TableDataSource> replayAction) {
        
        // Root levels have nothing to replay onto, and rebaseOn needs a replay action on every
        // non-root level.
        if((parent==null) != (replayAction==null)) {
            throw new IllegalArgumentException("A replay action can be not null exactly iff the parent is not null.");
        }
        
        this.config = config;
        this.source = source;
        this.parent = Optional.ofNullable(parent);
        this.field = field;
        this.fieldType = fieldType;
        this.label = label;
        this.expandable = expandable;
        this.elementType = elementType;
        this.replayAction = replayAction;
        
        // Without a field, a level that shares its parent's source (the "$" element levels made by
        // applyPath) inherits the parent's path; a level over a new node (navigateChild) starts an
        // empty path. With a field, one named step is appended to the parent's path.
        if(this.getField()==null) {
            if(parent!=null && parent.source==this.getSource()) {
                path = parent.getPath();
            } else {
                path = NodePath.empty();
            }
        } else {
            path = NodePath.extend(parent.getPath(), this.getField().getName(), this.getField().getFieldType().orElse(null));
        }
        
        Preconditions.checkNotNull(this.getSource());
        Preconditions.checkNotNull(this.getConfig().getDocumentRoot());
        Preconditions.checkNotNull(this.getConfig().getRootFilter());
        // A layout from the config wins; otherwise makeLayout runs while columns is still null, so
        // it falls back to index 2 for array sources outside single-row mode and 1 otherwise.
        TableLayoutBuilder builder = new TableLayoutBuilder(this, origElements, config.getLayout().orElse(makeLayout()));
        // finish must run before the title column ordering and before the column and key lists are
        // copied out of the builder.
        LevelLayout.finish(builder);
        TitleColumnOrder.configure(builder, config.getRootName());
        columns = ImmutableList.copyOf(builder.getColumnList());
        // Two row keys with the same node make construction fail through collectByKey's merge
        // function.
        columnMap = ImmutableMap.copyOf((Map) builder.getKeys().stream().collect(collectByKey()));

        layoutBuilder = builder;
    }

    /**
     * Collector keyed by node; the LinkedHashMap keeps the builder's key order, so getRows
     * iterates rows in layout order.
     */
    private static Collector collectByKey() {
        return Collectors.toMap((ColumnKey key)->key.getNode(), (ColumnKey key)->key, (key1, key2)-> {
            throw new IllegalStateException(String.format("Duplicate key %s", key1));
        }, LinkedHashMap::new);
    }
    
    /**
     * Uses only the first key: the column's array node for that row is preferred. Otherwise, when
     * the element type is absent or not ARRAY and this level's own value is an ArrayNode, that
     * array is returned. For example, an array level made by navigateChild has no element type and
     * falls back to its source array. Null is returned otherwise.
     */
    public ArrayNode findDocument(LevelColumn column, List<ColumnKey> keys) {
        ColumnKey key = keys.stream().findFirst().orElse(null);
        if(key!=null) {
            ArrayNode arrayNode = Optional.ofNullable(column).flatMap(c->c.findArrayNode(key)).orElse(null);
            
            if(arrayNode!=null) {
                return arrayNode;
            }
        }
        if(getElementType().map((t)->t!=FieldType.ARRAY).orElse(true)) {
            Object value = this.getValue();
            if(value instanceof ArrayNode) {
                return (ArrayNode) value;
            }
        }
        return null;
    }
    
    /**
     * An empty or NULL-typed cell is valid only if the state allows writing and the column has a
     * type that the renderer accepts for an empty string. A filled cell needs read permission and
     * is tested by its own name and type. A null key is never valid.
     */
    public boolean isValidFor(LevelColumn column, ColumnKey key) {
        if(key==null) {
            return false;
        }
        DocumentNode value = column.findNode(key).orElse(null);
        ContextMenuInfo state = buildState(column, Lists.newArrayList(key));
        TextRenderer context = new TextRenderer();
        
        if(value==null || value.getType()==FieldType.NULL) {
            FieldType columnType = column.getType();
            if(!state.allowsWrite()) {
                return false;
            }
            if(columnType==null) {
                return false;
            }
            return context.test("", columnType);
        }
        if(!state.allowsRead()) {
            return false;
        }
        return context.test(value.getName(), value.getType());
    }
    
    /**
     * The document passed on comes from findDocument and may be null.
     */
    public ContextMenuInfo buildState(LevelColumn column, List<ColumnKey> keys) {
        return new ViewStateBuilder().build(this, column, keys, config.getDefaults(), findDocument(column, keys));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("T3DataSource{");
        sb.append("path=");
        sb.append(this.getPathString());
        sb.append(", ");
        sb.append("source=");
        sb.append(this.getRoot().getSource());
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Walks up from the document until reaching this level's source; previous ends as the ancestor
     * directly under the source, which is the row node. For example, with source D and a field f
     * inside child c of D, the walk visits f, c and then D, and returns c's key. If the document
     * is the source itself, doc is used instead.
     */
    public ColumnKey findRowFor(DocumentNode document) {
        if(document==null) {
            return null;
        }
        DocumentNode doc = document;
        DocumentNode previous = null;
        while(doc!=null && doc!=this.source) {
            previous = doc;
            doc = doc.getParent();
        }
        ColumnKey byIdentity = columnMap.getOrDefault(previous, columnMap.getOrDefault(doc, null));
        
        if(byIdentity!=null) {
            return byIdentity;
        }
        // A parentless document with no row by identity is matched by rendered text, taking the
        // first row that renders the same.
        if(document.getParent()==null) {
            return columnMap.values().stream().filter(key->Objects.equals(key.getNode().render(context), document.render(context))).findFirst().orElse(null);
        }
        return null; //Don't find nested docs at parent levels.
    }

    /**
     * Navigate up the path until we find a parent with no parent.
     */
    public TableDataSource getRoot() {
        // ret trails current, so it holds the last non-null level when the loop ends.
        TableDataSource current = this;
        TableDataSource ret = current;
        while(current!=null) {
            ret = current;
            current = current.getParent().orElse(null);
        }
        return ret;
    }

    public Object getValue() {
        return this.source;
    }

    /**
     * First column whose name equals the config's root name.
     */
    public Optional<LevelColumn> findNamedColumn() {
        return this.columns.stream().filter((column)->Objects.equals(column.getName(), this.getConfig().getRootName())).findFirst();
    }

    /**
     * Returns the builder's current layout, not the builder.
     */
    public TableLayout getLayoutBuilder() {
        return layoutBuilder.getLayout();
    }

    public boolean hasParent() {
        return this.getParent().isPresent();
    }
    
    public boolean isContainer(DocumentNode node) {
        if(node==null) {
            return false;
        }
        switch(node.getType()) {
            case ARRAY:
            case OBJECT:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Mutates this instance and its config in place. refresh hands the same config object to the
     * new instance, so applyLayout on either one writes into that shared config.
     */
    public void applyLayout(TableLayout layout) {
        Preconditions.checkNotNull(layout);
        layoutBuilder.setLayout(layout);
        getConfig().replaceDiffState(layoutBuilder.getDiffState());
    }

    public TableDataSource withTypeOf(LevelColumn column, FieldType type) {
        return withTypeOf(this, column, type);
    }

    @Deprecated
    TableDataSource derive(NodePath toAppend) {
        return applyPath(this, toAppend);
    }

    /**
     * Finds the row holding target, then the column whose cell for that row is target itself, by
     * identity. With no such column, navigateToField receives null and returns this unchanged.
     */
    public TableDataSource navigateTo(DocumentNode target) {
        ColumnKey key = findRowFor(target);
        return navigateToField(this, key, this.getColumns().stream().filter((column)->{
            return column.findNode(key).orElse(null)==target;
        }).findFirst().orElse(null));
    }
    
    public Optional<TableDataSource> getParent() {
        return this.parent;
    }

    public ImmutableCollection<LevelColumn> getColumns() {
        return this.columns;
    }
    
    public ImmutableCollection<ColumnKey> getRows() {
        return columnMap.values();
    }
    
    public Optional<LevelColumn> findColumnNamed(String name) {
        return columns.stream().filter((column)->column.getName().equals(name)).findFirst();
    }
    
    public Object getSource() {
        return this.source;
    }
    
    public FieldDescriptor getField() {
        return this.field;
    }
    
    public FieldType getFieldType() {
        return this.fieldType;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public boolean isExpandable() {
        return this.expandable;
    }
    
    public Optional<FieldType> getElementType() {
        return Optional.ofNullable(this.elementType);
    }
    
    public Function<TableDataSource, TableDataSource> getReplayAction() {
        return this.replayAction;
    }

    /**
     * Rebuilds from the same config and rows, recomputing columns and keeping the selected column
     * through syncPosition.
     */
    public TableDataSource refresh() {
        return this.withConfig(this.config);
    }

    public TableDataSource withConfig(TableViewConfig newConfig) {
        // Reuses the builder's elements so the rebuilt level has the same rows under the new
        // config.
        TableDataSource ret = new TableDataSource(newConfig, source, parent.orElse(null), layoutBuilder.getElements(), field, fieldType, label, expandable, elementType, replayAction);
        syncPosition(ret);
        return ret;
    }

    /**
     * Carries the selected column index into ret by matching kind and column path. For example, if
     * index 3 selects a column with path a.b that ret has at 5, ret selects 5. If ret lacks it and
     * has 3 columns, min(2, 3) gives 2. A negative index leaves ret as it is, and any exception
     * leaves ret's layout unchanged.
     */
    public void syncPosition(TableDataSource ret) {
        try {
            int index = this.getLayoutBuilder().getIndex();
            
            if(index>=0) {
                LevelColumn column = this.columns.get(index);
                int value = index;
                if(column!=null) {
                    int myIndex = Iterables.indexOf(ret.columns, (col)->{
                        return col.getKind().equals(column.getKind()) && col.getColumnPath().equals(column.getColumnPath()); //Match by kind and path.
                    });
                    if(myIndex<0) {
                        myIndex = index;
                    }
                    value = Math.min(ret.columns.size()-1, myIndex);
                }
                ret.applyLayout(ret.getLayoutBuilder().withIndex(value));
            }
        } catch(Exception ex) {}
    }

    /**
     * The column must be a ColumnWrapper, because its raw path is read. NodePath.take cuts that
     * path to the current path's size, and the result is retyped to type before applyPath opens
     * it.
     */
    public static TableDataSource withTypeOf(TableDataSource source, LevelColumn column, FieldType type) {
        ColumnWrapper wrapper = (ColumnWrapper) column;
        return applyPath(source, NodePath.take(wrapper.path, source.getPath().size()).withFieldType(type));
    }
    
    /**
     * Each breadcrumb's text is followed by ">", and null text prints as "null"; for example, a
     * root "Docs" with child "items" gives "Docs>items>".
     */
    public String getPathString() {
        StringBuilder sb = new StringBuilder();
        for(Breadcrumb n:(List<Breadcrumb>) getPathNodes()) {
            if(n.getText()!=null) {
                sb.append(n.getText());
            } else {
                sb.append("null");
            }
            sb.append(">");
        }
        return sb.toString();
    }
    
    @SuppressWarnings("unchecked")
    public List getDisplayColumns(LevelColumn column) {
        List displayedColumns = new ArrayList<>();
        if(column!=null) {
            int pathOffset = 0;
            List<FieldDescriptor> subPath;
            if(column.isSynthetic() && !isIdColumn()) { //Synthetic columns outside the _id subtree get the full path.
                displayedColumns.addAll(this.getPathNodes());
                subPath = column.getColumnPath().getSteps();
                // The label depends only on whether this level is the root.
                FieldDescriptor partial = new FieldDescriptor(this.getRoot()==this ? "_id" : "{Document id}", null); //The first step is shown as the id label.
                if(subPath.isEmpty()) {
                    subPath.add(partial);
                } else {
                    subPath.set(0, partial);
                }
            } else {
                TableDataSource doc = this;
                while(doc!=null && doc.source == this.source) { //Count the generations sharing this source.
                    pathOffset += 1;
                    doc = doc.getParent().orElse(null);
                }
                displayedColumns.addAll(getPathNodes());
                subPath = column.getColumnPath().getSteps();
            }
            AtomicBoolean first = new AtomicBoolean(true);
            for(int i=Math.max(0, pathOffset-1); i<subPath.size(); i+=1) {
                FieldDescriptor step = subPath.get(i);
                displayedColumns.add(new ExtraColumn(this, step));
                first.set(false);
            }
        } else {
            displayedColumns.addAll(this.getPathNodes());
        }
        return displayedColumns;
    }
    
    /**
     * Prepending gives root-first order; each PathNode records both this level and the ancestor it
     * stands for.
     */
    public List getPathNodes() {
        List nodes = new ArrayList<>();
        TableDataSource curr = this;
        while(curr!=null) { //build the path from the root to us
            nodes.add(0, new PathNode(this, curr));
            curr = curr.getParent().orElse(null);
        }
        
        return nodes;
    }

    /**
     * Has three cases. An empty path with the same target type returns source itself. A path with
     * steps creates one child per step, all over the original source node, each replaying only its
     * own single step. A stepless path targeting ARRAY or OBJECT creates one "$" element level
     * with no field, so it inherits the parent's path. Any other target type returns source
     * unchanged.
     */
    private static TableDataSource applyPath(TableDataSource source, NodePath path) {
        TableDataSource result = source;
        if(path.isEmpty() && path.getTargetType()==source.getPath().getTargetType()) {
            return source;
        } else if(path.hasSteps()) {
            AtomicReference<TableDataSource> res = new AtomicReference<>(result);
            path.getSteps().forEach((p)->{
                Function<TableDataSource, TableDataSource> replay = (doc) -> {
                    return applyPath(doc, NodePath.extend(NodePath.empty(), p.getName(), p.getFieldType().orElse(null)));
                };
                // Each step's config comes from the previous level's config builder, but the rows
                // are always the original source's rows.
                TableDataSource dataSource = new TableDataSource(res.get().config.getBuilder().build(), source.source, res.get(), source.getRows(), p, p.getFieldType().orElse(null), p.getName(), false, null, replay);
                dataSource.applyLayout(dataSource.makeChildLayout());
                res.set(dataSource);
            });
            return res.get();
        } else {
            Function<TableDataSource, TableDataSource> replay = (doc) -> { //sequence of steps to replay.
                return applyPath(doc, path);
            };
            switch(path.getTargetType()) {
                case ARRAY:
                case OBJECT:
                    // The element type is set to the target type, which makes findDocument skip
                    // the own-value fallback for ARRAY element levels.
                    TableDataSource dataSource = new TableDataSource(result.config.getBuilder().build(), source.source, result, source.getRows(), null, path.getTargetType(), path.getTargetType()==FieldType.OBJECT
                    ? "element objects (\"$\")"
                    : "element arrays (\"$\")", false, path.getTargetType(), replay);
                    dataSource.applyLayout(dataSource.makeChildLayout());
                    return dataSource;
            }
        }
        return result;
    }
    
    /**
     * Levels with a parent keep the parent's layout offset; a root gets a plain layout.
     */
    private TableLayout makeChildLayout() {
        if(!this.getParent().isPresent()) {
            return makeLayout();
        }
        return makeLayout().withOffset(this.getParent().get().getLayoutBuilder().getOffset());
    }
    
    private TableLayout makeLayout() {
        // Defaults to 2 for array sources outside single-row mode, otherwise 1. Once columns
        // exist, the index of the first data column that is not synthetic replaces the default.
        // For example, with columns [special, synthetic, name], the index becomes 2.
        int index = this.isArraySource() && !this.getConfig().isSingleRow() ? 2 : 1;
        if(this.columns != null) {
            index = this.columns.stream().filter((column)->column.getKind().isDataColumn() && !column.isSynthetic()/*Skip special columns or synthetic parents.*/).findFirst().map((column)->this.columns.indexOf(column)).orElse(index);
        }
        if(this.isArraySource()) {
            return new TableLayout(Lists.newArrayList(0), index);
        } else {
            return new TableLayout(Lists.newArrayList(0), index);
        }
    }
    
    public boolean isArraySource() {
        return this.source instanceof ArrayNode;
    }
    
    /**
     * Returns true as soon as any level in the chain, this one included, has a non-Document
     * source; it is false only when every source is a Document. navigateChild uses this to choose
     * the "{selected doc}" prefix.
     */
    public boolean isWithinDocument() {
        TableDataSource parent = this;
        while(parent!=null) {
            if(!(parent.source instanceof Document)) {
                return true;
            }
            parent = parent.getParent().orElse(null);
        }
        return false;
    }
    
    /**
     * Returns parent when the clicked cell is empty. Otherwise computePath gives the steps from
     * parent's source down to the node's parent, and applyPath opens them: one step for array
     * sources, the parent's path length otherwise. Index rows then navigate by index. A cell whose
     * rendered value matches exactly one row navigates by value; anything else navigates by node
     * identity. The choice decides how the replay finds the target again after a rebase.
     */
    public static TableDataSource navigateToField(TableDataSource parent, ColumnKey targetKey, LevelColumn clickedColumn) {
        DocumentNode node = clickedColumn == null ? null : clickedColumn.findNode(targetKey).orElse(null);
        if(node==null) {
            //There really is nothing to navigate to.
            return parent;
        }
        NodePath path = clickedColumn.getColumnPath();
        Optional<NodePath> offset = computePath(parent.source, node);
        
        if(offset.isPresent()) {
            NodePath resolved = offset.get();
            NodePath taken;
            
            if(parent.isArraySource()) {
                taken = NodePath.take(resolved, 1);
            } else {
                taken = NodePath.take(resolved, parent.getPath().size());
            }
            parent = applyPath(parent, taken);
        }
        
        if(targetKey instanceof IndexColumn) {
            return navigateToIndex(parent, ((IndexColumn) targetKey).getIndex(), path);
        }
        Object value = node.render(new TextRenderer());
        AtomicInteger total = new AtomicInteger();
        // total counts rows whose row node renders equal to the clicked node's rendering.
        parent.getRows().parallelStream().map((key)->{
            Object rendered = key.getNode().render(new TextRenderer());
            if(null!=rendered && null!=value && rendered.equals(value)) {
                total.incrementAndGet();
            }
            return total;
        }).collect(Collectors.toSet());
        if(null!=value && total.intValue()==1) {
            return navigateToValue(parent, value, path);
        }
        return navigateToNode(parent, node);
    }

    /**
     * The replay searches again by rendered value, so a rebuilt tree with new node objects still
     * yields the same row. The cell is then taken from the first data column covering path.
     */
    private static TableDataSource navigateToValue(TableDataSource parent, Object value, NodePath path) {
        Function<TableDataSource, TableDataSource> replay = (newParent)->navigateToValue(newParent, value, path);
        DocumentNode targetNode = parent.getRows().parallelStream().filter((key)->{
            return Objects.equals(key.getNode().render(new TextRenderer()), value);
        }).findFirst().map((targetKey)->{
            return findColumnNode(parent, targetKey, path);
        }).orElse(null);
        return navigateChild(parent, targetNode, replay);
    }

    /**
     * The replay keeps the node object itself, so it only finds the target if the rebuilt tree
     * contains that same object.
     */
    private static TableDataSource navigateToNode(TableDataSource parent, DocumentNode node) {
        Function<TableDataSource, TableDataSource> replay = (newParent)->navigateToNode(newParent, node);
        return navigateChild(parent, node, replay);
    }

    /**
     * Finds the row whose IndexColumn has this array position, so the replay reopens the same
     * position in a rebuilt array.
     */
    private static TableDataSource navigateToIndex(TableDataSource parent, int index, NodePath path) {
        Function<TableDataSource, TableDataSource> replay = (newParent)-> {
            return navigateToIndex(newParent, index, path);
        };
        DocumentNode resolvedNode = parent.getRows().parallelStream().filter(IndexColumn.class::isInstance).map(IndexColumn.class::cast).filter((desired)->{
            return Objects.equals(index, desired.getIndex());
        }).findFirst().map((targetKey)->{
            return findColumnNode(parent, targetKey, path);
        }).orElse(null);
        return navigateChild(parent, resolvedNode, replay);
    }

    /**
     * First data column whose path covers path; its cell for targetKey, or null if no column or
     * cell matches.
     */
    private static DocumentNode findColumnNode(TableDataSource parent, ColumnKey targetKey, NodePath path) {
        DocumentNode targetNode;
        targetNode = parent.getColumns().stream().filter((column)->{
            if(column.getKind().isDataColumn()) {
                return column.getColumnPath().covers(path);
            }
            return false;
        }).findFirst().flatMap((column)->column.findNode(targetKey)).orElse(null);
        return targetNode;
    }
    
    /**
     * Returns parent for a null node and for nodes that are neither ArrayNode nor ArrayField. The
     * label prefix is "" inside a document, "{selected doc} " otherwise, or "{element <first
     * step>} " for array sources with a non-empty offset. "element " is added when the node's
     * parent is an array. For example, under an array source with offset step "3", an array "tags"
     * inside an array is labelled "{element 3} element tags (array)".
     */
    private static TableDataSource navigateChild(TableDataSource parent, DocumentNode node, Function<TableDataSource, TableDataSource> replay) {
        if(node==null) {
            return parent;
        }
        TableDataSource newSource = parent;
        String minorLabel = newSource.isWithinDocument() ? "" : "{selected doc} "; //Indicate that we are at a parent doc.
        Optional<NodePath> offset = computePath(newSource.source, node);
        
        if(offset.isPresent()) {
            NodePath resolved = offset.get();
            if(newSource.isArraySource() && !resolved.isEmpty()) {
                minorLabel = "{element "+resolved.getStep(0).getName()+"} "; //Indicate that we are inside an array source.
            }
        }
        
        if(node instanceof ArrayNode) {
            if(node.getParent() instanceof ArrayNode) {
                minorLabel += "element ";
            }
            // Arrays open as expandable ARRAY levels with one IndexColumn row per element.
            TableDataSource ret = new TableDataSource(newSource.config.getBuilder().build(), node, newSource, wrapElements((ArrayNode) node), null, FieldType.ARRAY, minorLabel+node.getName()+" (array)", true, null, replay);
            ret.applyLayout(ret.makeLayout());
            return ret;
        } else if(node instanceof ArrayField) {
            if(node.getParent() instanceof ArrayNode) {
                minorLabel += "element ";
            }
            // An ArrayField opens as a non-expandable OBJECT level with a single row for the node
            // itself.
            TableDataSource ret = new TableDataSource(newSource.config.getBuilder().build(), node, newSource, ImmutableList.of(new ColumnKey(node)), null, FieldType.OBJECT, minorLabel+node.getName(), false, null, replay);
            ret.applyLayout(ret.makeLayout());
            return ret;
        } else {
            return newSource;
        }
    }

    /**
     * Searches the node's ancestor list from the end for source, by identity, and starts just
     * after it. For example, with nodes [R, A, B, N] and source A, start is 2 and the path holds
     * only B. The last entry is never added.
     */
    private static Optional<NodePath> computePath(Object source, DocumentNode node) {
        List<DocumentNode> nodes = node.getPathNodes();
        int lastMatchingIndex = -1;
        for(int i=nodes.size()-1; i>=0; i-=1) { //walk the path in search for a node that matches the parent.
            if(nodes.get(i)==source) {
                lastMatchingIndex = i+1;
                break;
            }
        }
        // When source is not among the ancestors, the path starts at the first entry. The
        // exception is a Document source that is neither the node's root nor holds that root as a
        // child, which gives an empty Optional.
        if(lastMatchingIndex<0) {
            if(source!=node.getRoot() && source instanceof Document && !((Document) source).getChildren().contains(node.getRoot())) {
                return Optional.empty();
            }
            lastMatchingIndex = 0;
        }
        NodePath value = NodePath.empty();
        for(int i=lastMatchingIndex; i<nodes.size()-1; i+=1) { //Build the path to be replayed in order to open the document that we found.
            value = NodePath.extend(value, nodes.get(i).getName(), nodes.get(i).getType());
        }
        return Optional.ofNullable(value);
    }

    /**
     * Root level over a document: a fresh config, one row per child, no parent and no replay.
     */
    public static TableDataSource forDocument(Document document) {
        return new TableDataSource(new TableViewConfig(), document, null, 
            ImmutableList.copyOf(document.getChildren().stream().map((child)->new ColumnKey(child)).collect(Collectors.toList())), 
            null, FieldType.DOCUMENT, document.getName(), false, null, null);
    }
    
    /**
     * Replays the parent's chain onto the new root, then copies the parent's current layout and
     * selected column.
     */
    public static TableDataSource forDocumentWithParent(Document document, TableDataSource parent) {
        TableDataSource data = forDocument(document);
        if(parent!=null) {
            data = data.rebaseOn(parent);
            data.applyLayout(parent.getLayoutBuilder());
            parent.syncPosition(data);
        }
        return data;
    }

    /**
     * Collects the given chain root-first and, for each level, applies its replay action (roots
     * have none) and then its config, so navigation and per-level settings are rebuilt on this new
     * root.
     */
    private TableDataSource rebaseOn(TableDataSource parent) {
        List<TableDataSource> parents = new ArrayList<>();
        while(parent!=null) {
            parents.add(0, parent);
            parent = parent.getParent().orElse(null);
        }
        TableDataSource last = this;
        for(TableDataSource p:parents) {
            TableDataSource old = last;
            if(p.getReplayAction()!=null) {
                last = p.getReplayAction().apply(last);
            }
            last = last.withConfig(p.config);
            if(old ==last) {
                break;
            }
        }
        return last;
    }

    /**
     * A workbook is opened through its single element array.
     */
    public static TableDataSource forWorkbook(SingleElementArray document) {
        return TableDataSource.forWorkbookWithParent(document, (TableDataSource)null);
    }
    
    public static TableDataSource forWorkbookWithParent(SingleElementArray document, TableDataSource parent) {
        return forArrayWithParent(document.getElement(), parent);
    }

    /**
     * Root level over an array: rows are one IndexColumn per element, and the level is expandable.
     */
    public static TableDataSource forArray(ArrayNode node) {
        return new TableDataSource(new TableViewConfig().setFlag(true), node, null, 
            wrapElements(node), 
            null, FieldType.ARRAY, "Array", true, null, null);
    }
    
    public static TableDataSource forArrayWithParent(ArrayNode node, TableDataSource parent) {
        TableDataSource ret = forArray(node);
        if(parent!=null) {
            ret = ret.rebaseOn(parent);
        }
        return ret;
    }

    /**
     * Pairs each element with its position; for example, elements [x, y] give keys (x, 0) and (y,
     * 1).
     */
    private static ImmutableList wrapElements(ArrayNode node) {
        List values = new ArrayList();
        List<DocumentNode> nodes = node.getElements();
        for(int i=0; i<nodes.size(); i+=1) {
            values.add(new IndexColumn(nodes.get(i), i));
        }
        return ImmutableList.copyOf(values);
    }

    /**
     * Wraps the roots as children of a new Document so they show as rows of one root level.
     */
    public static TableDataSource fromCollection(Collection<DocumentRoot> values) {
        Document doc = Document.create();
        values.forEach(doc::addChild);
        return forDocument(doc);
    }

    public NodePath getPath() {
        return path;
    }

    /**
     * True when some level in the chain is a direct child of the root (its parent has no parent)
     * and its field is named "_id".
     */
    public boolean isIdColumn() { //Walk up the tree to see if we are under the _id column (or not).
        TableDataSource parent = this;
        while(parent!=null) {
            if(parent.getParent().isPresent()) {
                if(!parent.getParent().get().getParent().isPresent()) {
                    if(parent.getField()!=null && Objects.equals(parent.getField().getName(), "_id")) {
                        return true;
                    }
                }
            }
            parent = parent.getParent().orElse(null);
        }
        return false;
    }
    
    /**
     * Rebuilds from the root's current source and replays this chain on it. A root source that is
     * not a Document is cast to ArrayNode.
     */
    public TableDataSource refreshRoot() {
        TableDataSource root = this.getRoot();
        TableDataSource updated;
        if(root.getSource() instanceof Document) {
            updated = forDocumentWithParent((Document) root.getSource(), this);
        } else {
            updated = forArrayWithParent((ArrayNode) root.getSource(), this);
        }
        syncPosition(updated);
        return updated;
    }

    public TableViewConfig getConfig() {
        return config;
    }

    public TableDataSource sortBy(SortColumn sortColumn, SortOrder order) {
        // Sorting is stored in the config, so the rebuilt level picks it up in its layout.
        return withConfig(getConfig().sorted(sortColumn, null, order));
    }

    /**
     * name must match a column, since that column's kind is read. After rebuilding with the sort,
     * the column with that name is selected again in the new level.
     */
    public TableDataSource sortByField(String name, SortOrder order) {
        LevelColumn sortColumn = this.columns.stream().filter((column)->Objects.equals(column.getName(), name)).findFirst().orElse(null);
        TableDataSource forDocumentWithParent = this.withConfig(this.getConfig().sorted(sortColumn.getKind(), name, order));
        forDocumentWithParent.findColumnNamed(name).ifPresent((found)->{
            forDocumentWithParent.applyLayout(forDocumentWithParent.getLayoutBuilder().withIndex(Iterables.indexOf(forDocumentWithParent.getColumns(), (column)->found==column)));
        });
        return forDocumentWithParent;
    }

    /**
     * The view state is folded into a new config and the level is rebuilt with it.
     */
    public TableDataSource withViewState(DocsTableViewState state) {
        return this.withConfig(getConfig().applyViewState(state));
    }

    /**
     * The selection lives in the config, so a new level is built rather than this one being
     * changed.
     */
    public TableDataSource withSelection(HashSet<String> newSelection) {
        return this.withConfig(getConfig().select(newSelection));
    }

}
