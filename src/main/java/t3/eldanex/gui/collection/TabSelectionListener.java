/*
 * Passes each tab change in the dialog's tab panel to updateValidateButton, so Validate JSON shows
 * only on the storage engine and validator tabs.
 */
package t3.eldanex.gui.collection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TabSelectionListener extends SelectionAdapter {

    final AddCollectionDialog dialog;

    TabSelectionListener(AddCollectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateValidateButton();
    }
}
