package t3.utils.docsview.tableview;

import app.utils.document.DocumentNode;

/**
 * A row that is an element of an array, keyed by its position.
 */
class IndexColumn extends ColumnKey {

    private final int index;

    IndexColumn(DocumentNode node, int index) {
        super(node);
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    @Override
    public String getLabel() {
        return String.valueOf(index);
    }
}
