/*
 * Passes each selection change of the clustered radio to the dialog's refreshOptionEnablement, so
 * the optional index name field follows that radio's state.
 */
package t3.eldanex.gui.collection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClusteredToggleListener extends SelectionAdapter {

    final AddCollectionDialog dialog;

    ClusteredToggleListener(AddCollectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.refreshOptionEnablement();
    }
}
