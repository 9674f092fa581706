package t3.eldanex.gui.fieldtype;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.FilterText;

/**
 * Enables the source field filter, tree and type combo only while the reschema source button is
 * selected.
 */
class ReschemaSelectListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
        boolean selected = this.dialog.newFieldButton.getSelection();
        this.filterText.setEnabled(selected);
        this.dialog.tree.setEnabled(selected);
        this.dialog.reschemaTypeCombo.setEnabled(selected);
        this.dialog.updateButtonState();
    }

    ReschemaSelectListener(AddFieldDialog dialog, FilterText filterText) {
        this.dialog = dialog;
        this.filterText = filterText;
    }

    final AddFieldDialog dialog;
    final FilterText filterText;
}
