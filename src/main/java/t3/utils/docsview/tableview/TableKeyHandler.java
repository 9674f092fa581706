package t3.utils.docsview.tableview;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Runs the shortcuts of the keys pressed in the table.
 */
class TableKeyHandler extends KeyAdapter {

    private final DocsTableView view;

    TableKeyHandler(DocsTableView view) {
        this.view = view;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (view.handleShortcut(e.keyCode, e.stateMask)) {
            e.doit = false;
        }
    }
}
