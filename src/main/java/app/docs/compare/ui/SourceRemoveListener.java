/*
 * Each press makes the SyncHost's controller remove items for ComparisonSide.SOURCE; the
 * controller is read from the host at click time.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class SourceRemoveListener extends SelectionAdapter {
  final SyncHost host;

  SourceRemoveListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.remove(ComparisonSide.SOURCE);
  }
}
