/*
 * Back-sync button listener for MatchSelectionPanel: each press calls add(ComparisonSide.TARGET)
 * on that panel, like BackSyncListener but typed to the match panel.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class SyncButtonListener extends SelectionAdapter {
  final MatchSelectionPanel panel;

  SyncButtonListener(MatchSelectionPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.add(ComparisonSide.TARGET);
  }
}
