/*
 * Refreshes the comparison view through the host's controller each time the attached widget is
 * selected.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RedrawListener extends SelectionAdapter {
  final SyncHost host;

  RedrawListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.refreshView();
  }
}
