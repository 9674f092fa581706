package t3.utils.docsview.tableview;

import t3.utils.table.CellSelection;
import t3.utils.table.TableListener;

/**
 * Keeps the level's layout and path at the selected cells, and tells the view's listeners.
 */
class TableSelectionHandler implements TableListener {

    private final DocsTableView view;

    TableSelectionHandler(DocsTableView view) {
        this.view = view;
    }

    @Override
    public void selectionChanged(CellSelection selection) {
        view.refresh();
        for (TableListener listener : view.listeners) {
            listener.selectionChanged(selection);
        }
    }
}
