/*
 * Menu listener that asks a DocumentsViewListener to export documents each time its item is
 * selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportSelectionListener extends SelectionAdapter {

    final DocumentsViewListener target;

    ExportSelectionListener(DocumentsViewListener target) {
        this.target = target;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        target.exportDocuments();
    }

}
