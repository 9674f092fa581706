/*
 * Runs the owning query view's runSelected for any selection on the widget it is attached to,
 * ignoring the event details.
 */
package t3.eldanex.gui.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunSelectionAdapter extends SelectionAdapter {
    final SqlQueryView owner;

    RunSelectionAdapter(SqlQueryView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.runSelected();
    }
}
