/*
 * On selection, asks the host's controller to expand all nodes, then writes a debug log line.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

class ExpandAllListener extends SelectionAdapter {
  final SyncHost view;

  ExpandAllListener(SyncHost view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.controller.expandAll();
    Logger.debug("All expanded");
  }
}
