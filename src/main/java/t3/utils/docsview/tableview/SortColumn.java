package t3.utils.docsview.tableview;

/**
 * What a column shows, and so how its rows sort: the row's position, the document's _id, or a field.
 */
enum SortColumn {
    KEY(false), DOCUMENT_ID(false), FIELD(true);

    private final boolean dataColumn;

    SortColumn(boolean dataColumn) {
        this.dataColumn = dataColumn;
    }

    boolean isDataColumn() {
        return dataColumn;
    }
}
