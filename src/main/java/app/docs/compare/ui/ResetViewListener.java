/*
 * Restores the panel's default settings through resetDefaults each time the attached widget is
 * selected.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetViewListener extends SelectionAdapter {
  final SyncPanel view;

  ResetViewListener(SyncPanel view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.resetDefaults();
  }
}
