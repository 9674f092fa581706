/*
 * Cell label provider tied to a UnitsTable; its update leaves each cell as it is, setting no text
 * or image.
 */
package t3.eldanex.gui.jobs.ui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

class ViewerCellLabelProvider extends CellLabelProvider {

    final UnitsTable unitsTable;

    ViewerCellLabelProvider(final UnitsTable unitsTable) {
        super();
        this.unitsTable = unitsTable;
    }

    public void update(final ViewerCell viewerCell) {

    }
}
