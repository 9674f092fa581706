/*
 * When the control loses focus, first commits any pending edit, then stores the panel's current
 * selection in savedSelection.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusLostListener extends FocusAdapter {
  final SyncPanel panel;

  FocusLostListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void focusLost(FocusEvent arg0) {
    panel.commitEdit();
    panel.savedSelection = panel.captureSelection();
  }
}
