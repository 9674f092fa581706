/*
 * On each press, asks the shared SyncPanel to add items for ComparisonSide.TARGET, carrying the
 * selection back towards the target side.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class BackSyncListener extends SelectionAdapter {
  final SyncPanel panel;

  BackSyncListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.add(ComparisonSide.TARGET);
  }
}
