/*
 * Forwards any widget selection to onSelected on the owner of the host panel, reached through the
 * host's owner field; the event is ignored.
 */
package t3.eldanex.gui.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ForwardingSelectionAdapter extends SelectionAdapter {
    final BookmarksPanel host;

    ForwardingSelectionAdapter(BookmarksPanel owner) {
        this.host = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        host.owner.onSelected();
    }
}
