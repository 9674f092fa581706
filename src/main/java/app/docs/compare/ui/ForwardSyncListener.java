/*
 * A listener for the forward sync button: any selection calls the panel's add with the source
 * side, and the event's details go unread.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class ForwardSyncListener extends SelectionAdapter {
  final SyncPanel panel;

  ForwardSyncListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Syncs the source-side selection to the target collection.
    panel.add(ComparisonSide.SOURCE);
  }
}
