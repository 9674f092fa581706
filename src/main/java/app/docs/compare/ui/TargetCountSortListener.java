package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts the table by the number of target documents of each row.
 */
class TargetCountSortListener extends SelectionAdapter {
  final DocumentsTablePanel panel;
  final TableColumn         column;

  TargetCountSortListener(DocumentsTablePanel panel, TableColumn column) {
    this.panel = panel;
    this.column = column;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.sortByColumn(column, false);
  }
}
