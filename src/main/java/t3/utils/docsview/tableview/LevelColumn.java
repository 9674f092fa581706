package t3.utils.docsview.tableview;

import java.util.Optional;

import app.utils.docsview.FieldDescriptor;
import app.utils.docsview.NodePath;
import app.utils.document.ArrayNode;
import app.utils.document.DocumentNode;
import app.utils.document.FieldType;
import t3.utils.table.DataColumn;
import t3.utils.text.TextRenderer;

/**
 * A column of a table level. This one shows the row's position, or the _id of the row's document
 * (a synthetic column of levels below the documents); {@link ColumnWrapper} shows a field.
 */
public class LevelColumn implements DataColumn.Cells {

    static final TextRenderer renderer = new TextRenderer();

    private final SortColumn kind;
    private final String name;
    final FieldType type;
    /** The column's position among its level's columns. */
    int index;

    LevelColumn(SortColumn kind, String name, FieldType type) {
        this.kind = kind;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    SortColumn getKind() {
        return kind;
    }

    public boolean isSynthetic() {
        return kind == SortColumn.DOCUMENT_ID;
    }

    /** The path from the level's source to the column's field. */
    public NodePath getColumnPath() {
        return NodePath.empty();
    }

    /** The path of the column's field below the level's rows. */
    public NodePath getFieldPath() {
        return NodePath.extend(NodePath.empty(), name, type);
    }

    public FieldDescriptor getFieldInfo() {
        return new FieldDescriptor(name, type);
    }

    /** The node of the row's cell in this column. */
    public Optional<DocumentNode> findNode(Object key) {
        return kind == SortColumn.DOCUMENT_ID && key instanceof ColumnKey row && row.getNode().getDocumentRoot() != null
                ? Optional.ofNullable(row.getNode().getDocumentRoot().getKeyedChild()) : Optional.empty();
    }

    Optional<ArrayNode> findArrayNode(ColumnKey key) {
        return findNode(key).filter(ArrayNode.class::isInstance).map(ArrayNode.class::cast);
    }

    /** The text of the row's cell: the row's position in a position column, else its node's value. */
    @Override
    public String textOf(Object key) {
        if (kind == SortColumn.KEY) {
            return ((ColumnKey) key).getLabel();
        }
        return findNode(key).map(node -> renderer.format(node)).orElse("");
    }

    @Override
    public String toString() {
        return name;
    }
}
