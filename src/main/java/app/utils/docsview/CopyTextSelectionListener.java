package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the text selected in the JSON text when selected.
 */
class CopyTextSelectionListener extends SelectionAdapter {

    final DocumentsViewBase owner;

    CopyTextSelectionListener(DocumentsViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.copyText(owner.resultsView.getTextSelection().getText());
    }
}
