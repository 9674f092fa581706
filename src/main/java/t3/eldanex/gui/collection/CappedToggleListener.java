/*
 * Passes each selection change of the capped radio to refreshOptionEnablement, which turns the
 * size and document-limit fields on or off.
 */
package t3.eldanex.gui.collection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CappedToggleListener extends SelectionAdapter {

    final AddCollectionDialog dialog;

    CappedToggleListener(AddCollectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.refreshOptionEnablement();
    }
}
