package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the collections of the database picked in a reference dialog.
 */
class DatabaseComboListener extends SelectionAdapter {

    final FollowReferenceDialog dialog;

    DatabaseComboListener(FollowReferenceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        dialog.loadCollections();
    }
}
