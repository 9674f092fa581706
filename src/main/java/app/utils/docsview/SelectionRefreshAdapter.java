/*
 * On every widget selection, calls refresh and then refreshSelection on its owning documents view,
 * with the selection step always second.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes the view and the tree selection.
 */
class SelectionRefreshAdapter extends SelectionAdapter {

    final DocumentsViewBase owner;

    SelectionRefreshAdapter(DocumentsViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refresh();
        owner.refreshSelection();
    }
}
