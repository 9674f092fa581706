/*
 * Routes a selection event from its widget to SyncPanel.ok on the panel supplied at construction.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelOkAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      panel.ok();
   }
   PanelOkAdapter(SyncPanel panel) {
      this.panel = panel;
   }
   final SyncPanel panel;
}
