/*
 * Keeps the DocumentsTablePanel's show-documents button in step with the table: it is enabled when
 * at least one row is selected, and disabled when the selection is empty or null.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

class TableSelectionListener extends SelectionAdapter {
  final DocumentsTablePanel panel;

  TableSelectionListener(DocumentsTablePanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    TableItem[] ti = panel.table.getSelection();
    panel.showDocsButton.setEnabled(ti != null && ti.length > 0);
  }
}
