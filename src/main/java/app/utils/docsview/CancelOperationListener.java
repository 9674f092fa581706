/*
 * Handles a click on a cancel control. If the view's cancellable flag is set, it asks the view to
 * cancel its operation; otherwise it only shows a dialog saying the server-side operation cannot
 * be cancelled.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.reporting.MessageDialogs;

class CancelOperationListener extends SelectionAdapter {

    final DocumentsViewBase view;

    CancelOperationListener(DocumentsViewBase view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (view.cancellable) {
            view.cancelOperation();
        } else {
            MessageDialogs.show(view.getShell(), "Cancel operation",
                    "The current server-side operation cannot be cancelled.");
        }
    }

}
