/*
 * When the widget it listens to is disposed, asks the view to dispose its fonts, so they are
 * released together with the view.
 */
package t3.utils.docsview.tableview;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Releases the view's fonts with the view.
 */
class DisposeHandler implements DisposeListener {

    private final DocsTableView view;

    DisposeHandler(DocsTableView view) {
        this.view = view;
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        view.disposeFonts();
    }
}
