/*
 * Forwards each selection of the widget it listens to as a call to the callback's onSelect,
 * without looking at the event's details.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionHandler extends SelectionAdapter {

    final ActionCallback callback;

    final DocumentTreeView owner;

    SelectionHandler(DocumentTreeView owner, ActionCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        callback.onSelect();
    }

}
