/*
 * On selection, asks the host's controller to apply the filter on the source side of the
 * comparison; the host is its only state.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class EditSourceFilterListener extends SelectionAdapter {
  final SyncHost host;

  EditSourceFilterListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.applyFilter(ComparisonSide.SOURCE);
  }
}
