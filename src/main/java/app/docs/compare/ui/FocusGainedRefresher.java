/*
 * Calls the documents table panel's onActivated hook each time the control it is attached to gains
 * focus.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusGainedRefresher extends FocusAdapter {
  final DocumentsTablePanel panel;

  FocusGainedRefresher(DocumentsTablePanel panel) {
    this.panel = panel;
  }

  @Override
  public void focusGained(FocusEvent e) {
    panel.onActivated();
  }
}
