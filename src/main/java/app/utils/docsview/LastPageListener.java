/*
 * Turns a selection into a call to the owner view's showLastPage, ignoring the event's details; a
 * default selection does nothing, because only widgetSelected is overridden.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the view's last page when selected.
 */
class LastPageListener extends SelectionAdapter {

    final DocumentsViewBase owner;

    LastPageListener(DocumentsViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.showLastPage();
    }
}
