/*
 * Refreshes the owning documents view each time the control it is attached to gains focus.
 */
package app.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class RefreshOnFocusAdapter extends FocusAdapter {

    final DocumentsViewBase owner;

    RefreshOnFocusAdapter(DocumentsViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {

        owner.refresh();
    }
}
