/*
 * Turns any selection on the widget it is attached to into a connect request on the owning query
 * view; the event details are not inspected.
 */
package t3.eldanex.gui.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectSelectionAdapter extends SelectionAdapter {
    final SqlQueryView owner;

    ConnectSelectionAdapter(SqlQueryView owner) {
        this.owner = owner;
    }

    @Override public void widgetSelected(SelectionEvent e) {
        this.owner.connectSelected();
    }
}
