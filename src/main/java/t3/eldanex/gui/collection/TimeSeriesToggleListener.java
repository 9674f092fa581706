/*
 * Passes each selection change of the time series radio to refreshOptionEnablement, which enables
 * the time, meta, granularity and expiry fields only while it is selected.
 */
package t3.eldanex.gui.collection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TimeSeriesToggleListener extends SelectionAdapter {

    final AddCollectionDialog dialog;

    TimeSeriesToggleListener(AddCollectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.refreshOptionEnablement();
    }
}
