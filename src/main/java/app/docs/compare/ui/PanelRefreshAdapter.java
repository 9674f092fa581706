/*
 * On selection, clears the panel's diff state first and only then refreshes the panel, so the
 * refresh runs after the reset.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelRefreshAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      panel.resetDiffState();
      panel.refresh();
   }
   PanelRefreshAdapter(SyncPanel panel) {
      this.panel = panel;
   }
   final SyncPanel panel;
}
