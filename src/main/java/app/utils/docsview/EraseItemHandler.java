package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the platform's hover highlight off the rows, so that the styled labels of matches stay
 * readable under the mouse.
 */
class EraseItemHandler implements Listener {

    final DocumentTreeView owner;

    EraseItemHandler(DocumentTreeView owner) {
        this.owner = owner;
    }

    @Override
    public void handleEvent(Event event) {
        event.detail &= ~SWT.HOT;
    }
}
