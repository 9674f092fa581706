package t3.utils.docsview.tableview;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click opens the object or array of the cell.
 */
class TableMouseHandler extends MouseAdapter {

    private final DocsTableView view;

    TableMouseHandler(DocsTableView view) {
        this.view = view;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        view.expandCell(true);
    }
}
