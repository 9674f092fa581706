/*
 * Handles selection events on the export dialog's "append" radio button: it sets the dialog's copy
 * mode to APPEND and enables the target collection field.
 */
package app.utils.export;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class AppendRadioListener extends SelectionAdapter {
    final Button appendButton;
    final ExportDialog dialog;

    AppendRadioListener(ExportDialog dialog, Button appendButton) {
        super();
        this.dialog = dialog;
        this.appendButton = appendButton;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // Radio buttons also fire when they are deselected, so the handler acts only when the
        // button is now selected. It does not disable the field again.
        if(this.appendButton.getSelection()) {
            this.dialog.copyMode = CopyMode.APPEND;
            this.dialog.targetCollectionField.setEnabled(true);
        }
    }
}
