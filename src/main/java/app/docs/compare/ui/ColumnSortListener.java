/*
 * Cycles the table sort on one field column when its header is clicked, keeping the panel's
 * sortColumn, the table's sort indicator and the viewer comparator in step. A newly clicked column
 * starts ascending with a ColumnComparator built from this listener. A repeat click moves to the
 * next direction, and once the table reports the none direction all three are cleared.
 */
package app.docs.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

import app.compare.FieldMatch;
import t3.utils.swt.LayoutHelper;

class ColumnSortListener extends SelectionAdapter {
  final TableColumn     column;
  final FieldMatch      field;
  final DocumentsTablePanel panel;

  ColumnSortListener(DocumentsTablePanel panel, TableColumn column, FieldMatch field) {
    this.panel = panel;
    this.column = column;
    this.field = field;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Identity comparison: any other column, or no sort at all, restarts the sort here.
    if (panel.sortColumn != column) {
      panel.sortColumn = column;
      panel.table.setSortDirection(LayoutHelper.sortFlag(SWT.UP));
      panel.table.setSortColumn(column);
      panel.viewer.setComparator(new ColumnComparator(this));
    }
    else {
      int direction = LayoutHelper.nextSortFlag(LayoutHelper.sortFlag(panel.table.getSortDirection()));
      panel.table.setSortDirection(LayoutHelper.sortFlag(direction));
      if (panel.table.getSortDirection() == LayoutHelper.sortFlag(SWT.NONE)) {
        panel.table.setSortColumn(null);
        panel.viewer.setComparator(null);
        panel.sortColumn = null;
      }
    }
    // Runs in both branches, so rows are re-sorted or shown in input order once the comparator is
    // removed.
    panel.viewer.refresh();
  }
}
