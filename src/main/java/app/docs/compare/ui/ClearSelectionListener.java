/*
 * Clears the SyncPanel's selection on each widget selection, except when the firing widget carries
 * the data string "exited", where the event is ignored.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearSelectionListener extends SelectionAdapter {
  final SyncPanel view;

  ClearSelectionListener(SyncPanel view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if("exited".equals(e.widget.getData())) return;
    view.clearSelection();
  }
}
