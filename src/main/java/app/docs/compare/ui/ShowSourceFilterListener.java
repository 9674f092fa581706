/*
 * On selection, asks the host's controller to show the filter for the source side of the
 * comparison.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class ShowSourceFilterListener extends SelectionAdapter {
  final SyncHost host;

  ShowSourceFilterListener(SyncHost view) {
    this.host = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.showFilter(ComparisonSide.SOURCE);
  }
}
