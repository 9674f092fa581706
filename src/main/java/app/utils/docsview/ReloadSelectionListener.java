/*
 * Selection listener that calls reload on its DocumentEventHandler each time the widget is
 * selected; the owning panel is kept alongside the handler.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter {

    final DocumentEventHandler handler;

    final DocumentsViewPanel owner;

    ReloadSelectionListener(DocumentsViewPanel owner, DocumentEventHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        handler.reload();

    }

}
