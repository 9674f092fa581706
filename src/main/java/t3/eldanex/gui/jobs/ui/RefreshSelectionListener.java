/*
 * Selection handler that re-renders the units table when its control is selected, by calling
 * refresh on the toolbar's unitsTable.
 */
package t3.eldanex.gui.jobs.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {

    final UnitsEditor.Toolbar toolbar;

    RefreshSelectionListener(final UnitsEditor.Toolbar toolbar) {
        super();
        this.toolbar = toolbar;
    }

    public void widgetSelected(final SelectionEvent selectionEvent) {
        this.toolbar.unitsTable.refresh();
    }


}
