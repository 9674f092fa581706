/*
 * Builds a header tool tip each time get is called, by looking up the column's node in every row
 * of the view's current data.
 */
package t3.utils.docsview.header;

import java.util.function.Supplier;

import app.utils.document.DocumentNode;
import t3.utils.NodeVisitor;
import t3.utils.docsview.tableview.DocsTableView;
import t3.utils.docsview.tableview.LevelColumn;

/**
 * The tool tip of a column's header: its field path and type, how many rows have a value in it, and
 * the first value.
 */
public class ColumnDetailsProvider implements Supplier<String> {

    private final DocsTableView view;
    private final NodeVisitor formatter;
    private final LevelColumn column;

    public ColumnDetailsProvider(DocsTableView view, NodeVisitor formatter, LevelColumn column) {
        this.view = view;
        this.formatter = formatter;
        this.column = column;
    }

    @Override
    public String get() {
        // Rows in which the column finds no node are dropped, so the count below covers only rows
        // that have a value.
        var values = view.getData().getRows().stream().map(key -> column.findNode(key).orElse(null))
                .filter(node -> node != null).toList();
        String path = column.getColumnPath().asString(null);
        // A column with an empty path shows its name instead, and a null type adds nothing. With
        // 10 rows, 3 of which have the field, the second line reads "3 of 10 rows" and the third
        // shows the first of those 3 values.
        return (path.isEmpty() ? column.getName() : path) + (column.getType() == null ? "" : " (" + column.getType().getDescription() + ")")
                + "\n" + values.size() + " of " + view.getData().getRows().size() + " rows"
                + (values.isEmpty() ? "" : "\ne.g. " + formatter.format(values.get(0)));
    }
}
