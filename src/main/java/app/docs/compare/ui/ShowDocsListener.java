/*
 * Any selection asks the documents table panel to open its selected document; the event's own
 * details are not read.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowDocsListener extends SelectionAdapter {
  final DocumentsTablePanel panel;

  ShowDocsListener(DocumentsTablePanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.openSelectedDocument();
  }
}
