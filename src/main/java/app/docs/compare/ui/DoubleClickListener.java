/*
 * Opens the panel's selected document on a mouse double click; other mouse events keep
 * MouseAdapter's empty handlers.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickListener extends MouseAdapter {
  final DocumentsTablePanel panel;

  DoubleClickListener(DocumentsTablePanel panel) {
    this.panel = panel;
  }

  @Override
  public void mouseDoubleClick(MouseEvent e) {
    panel.openSelectedDocument();
  }
}
