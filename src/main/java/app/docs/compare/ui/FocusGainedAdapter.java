/*
 * When the watched control gains focus, clears the panel's diff state through
 * SyncPanel.resetDiffState.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusGainedAdapter extends FocusAdapter {
   @Override
   public void focusGained(FocusEvent event) {
      panel.resetDiffState();
   }
   FocusGainedAdapter(SyncPanel panel) {
      this.panel = panel;
   }
   final SyncPanel panel;
}
