/*
 * Each press makes the SyncHost's controller deselect ComparisonSide.SOURCE; the controller is
 * read from the host at click time.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class SourceDeselectListener extends SelectionAdapter {
  final SyncHost host;

  SourceDeselectListener(SyncHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.controller.deselect(ComparisonSide.SOURCE);
  }
}
