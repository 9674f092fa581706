package t3.utils.docsview.tableview;

import java.util.List;

import t3.utils.layout.SelectionState;

/**
 * The rows selected in a table level, which a view can read, restore and extend.
 */
interface TableSelectionSupport {

    List getRows();

    SelectionState getSelection();

    void setSelection(SelectionState selection);

    /** Selects these rows and keeps them as the level's layout. */
    void insertRows(List keys);

    TableDataSource getData();
}
