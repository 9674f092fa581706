/*
 * Keeps AddFieldDialog's type combo enabled only while the blank-field button is selected.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionToggleListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.dialog.blankTypeCombo.setEnabled(this.dialog.blankFieldButton.getSelection());
        // Runs after the combo change so the dialog's buttons reflect the new selection.
        this.dialog.updateButtonState();
    }

    SelectionToggleListener(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    final AddFieldDialog dialog;
}
