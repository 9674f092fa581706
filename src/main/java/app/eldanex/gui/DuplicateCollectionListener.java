package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.export.ExportDialog;

/**
 * Duplicate Collection: asks the name of a copy of the selected collection in its database and
 * copies it there.
 */
class DuplicateCollectionListener extends SelectionAdapter {

    final CollectionMenuBuilder builder;

    DuplicateCollectionListener(CollectionMenuBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ExportDialog.duplicate(MainWindow.getShell(), builder.appWindow.getCollectionActions().selected().get(0).source());
    }
}
