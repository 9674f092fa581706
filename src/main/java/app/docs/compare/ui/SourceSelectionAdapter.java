/*
 * Keeps SyncPanel.currentSource in step with the source combo and reports changes through
 * onSourceChanged.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.PlatformUtil;

class SourceSelectionAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      if (panel.sourceCombo.getSelectionIndex() >= 0) {
         panel.currentSource = panel.readSource();
      }

      // skipNextEvent starts true only on Windows. There, the first event updates currentSource
      // without notifying, and every later event notifies.
      if (this.skipNextEvent) {
         this.skipNextEvent = false;
      } else {
         panel.onSourceChanged(panel.previousSource, panel.currentSource);
      }

   }

   SourceSelectionAdapter(SyncPanel panel) {
      this.skipNextEvent = PlatformUtil.isWindows();
      this.panel = panel;
   }

   boolean skipNextEvent;
   final SyncPanel panel;
}
