/*
 * Forwards a selection event from the widget it is attached to into SyncPanel.applyCopyOptions on
 * the panel given at construction.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyCopyOptionsAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      panel.applyCopyOptions();
   }
   ApplyCopyOptionsAdapter(SyncPanel panel) {
      this.panel = panel;
   }
   final SyncPanel panel;
}
