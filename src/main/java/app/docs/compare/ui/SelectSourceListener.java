/*
 * On selection, asks the host's controller to select the filter for the source side of the
 * comparison.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class SelectSourceListener extends SelectionAdapter {
  final SyncHost host;

  SelectSourceListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.selectFilter(ComparisonSide.SOURCE);
  }
}
