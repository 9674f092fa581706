package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import app.utils.docsview.NodePath;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;

/**
 * Builds a table level's columns from its rows: a position column for array elements, the
 * document's _id below the documents, one column per field found in any row (of the type all rows
 * agree on, else MIXED), a value column for rows that are not containers, then the added columns;
 * and puts the rows in the config's order.
 */
final class LevelLayout {

    private LevelLayout() {
    }

    static void finish(TableLayoutBuilder builder) {
        TableViewConfig config = builder.source.getConfig();
        NodePath path = builder.source.getPath();
        List<ColumnKey> keys = config.filter(builder.getElements());
        List<LevelColumn> columns = new ArrayList<>();
        if (keys.stream().anyMatch(IndexColumn.class::isInstance)) {
            columns.add(new LevelColumn(SortColumn.KEY, "#", FieldType.NUMBER_INT));
        }
        if (path.hasSteps() && keys.stream().anyMatch(key -> key.getNode() instanceof DocumentRoot)) {
            columns.add(new LevelColumn(SortColumn.DOCUMENT_ID, "_id", null));
        }
        Map<String, FieldType> fields = new LinkedHashMap<>();
        FieldType valueType = null;
        for (ColumnKey key : keys) {
            DocumentNode row = ColumnWrapper.resolve(key.getNode(), path.steps());
            if (row instanceof ContainerNode) {
                for (DocumentNode field : row.getChildren()) {
                    fields.merge(field.getName(), field.getType(), (a, b) -> a == b ? a : FieldType.MIXED);
                }
            } else if (row != null) {
                valueType = valueType == null || valueType == row.getType() ? row.getType() : FieldType.MIXED;
            }
        }
        if (valueType != null) {
            columns.add(new ColumnWrapper("(value)", path.withFieldType(valueType), path.size()));
        }
        for (ColumnSpec added : config.getAddedColumns()) {
            fields.putIfAbsent(added.name(), added.type());
        }
        fields.forEach((name, type) -> columns.add(new ColumnWrapper(name, NodePath.extend(path, name, type), path.size())));
        builder.columns = columns;
        builder.keys = sort(keys, columns, config);
    }

    private static List<ColumnKey> sort(List<ColumnKey> keys, List<LevelColumn> columns, TableViewConfig config) {
        List<ColumnKey> sorted = new ArrayList<>(keys);
        Optional<LevelColumn> by = columns.stream().filter(column -> column.getKind() == config.getSortKind()
                && (config.getSortField() == null || column.getName().equals(config.getSortField()))).findFirst();
        if (config.getSortOrder() == SortOrder.NONE || by.isEmpty()) {
            return sorted;
        }
        Comparator<ColumnKey> order = by.get().getKind() == SortColumn.KEY ? Comparator.comparingInt(keys::indexOf)
                : Comparator.comparing(key -> by.get().findNode(key).map(DocumentNode::getValue).orElse(null), LevelLayout::compareValues);
        sorted.sort(config.getSortOrder() == SortOrder.DESCENDING ? order.reversed() : order);
        return sorted;
    }

    /** Numbers by value and before other values, values of one comparable class by their order, others by their text; missing last. */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            return a instanceof Number ? -1 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return LevelColumn.renderer.formatValue(a).compareTo(LevelColumn.renderer.formatValue(b));
    }
}
