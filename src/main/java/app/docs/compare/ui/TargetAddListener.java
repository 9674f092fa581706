/*
 * Each press makes the SyncHost's controller add items for ComparisonSide.TARGET; the controller
 * is read from the host at click time.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class TargetAddListener extends SelectionAdapter {
  final SyncHost host;

  TargetAddListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.add(ComparisonSide.TARGET);
  }

}
