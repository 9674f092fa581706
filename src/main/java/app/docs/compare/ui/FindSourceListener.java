/*
 * On selection, asks the host's controller to filter the tree nodes for the source side of the
 * comparison.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class FindSourceListener extends SelectionAdapter {
  final SyncHost host;

  FindSourceListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.filterNodes(ComparisonSide.SOURCE);
  }
}
