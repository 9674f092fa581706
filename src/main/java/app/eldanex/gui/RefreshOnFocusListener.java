/*
 * Refreshes the owning connection node each time the widget it listens on gains focus.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class RefreshOnFocusListener extends FocusAdapter {

    final ConnectionNode owner;

    RefreshOnFocusListener(ConnectionNode owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent triggered) {
        owner.refresh();
    }
}
