package t3.utils.docsview.tableview;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.text.TextRenderer;

/**
 * A row of a table level: the node the row's cells are read from.
 */
public class ColumnKey {

    private final DocumentNode node;

    ColumnKey(DocumentNode node) {
        this.node = node;
    }

    public DocumentNode getNode() {
        return node;
    }

    /** What names the row: a document's _id in shell syntax, else the node's name. */
    public String getLabel() {
        return node instanceof DocumentRoot root && root.getKeyedValue() != null ? new TextRenderer().formatValue(root.getKeyedValue()) : node.getName();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
