/*
 * On selection, asks the host's controller to refresh the comparison, then writes a debug log
 * entry once that call has returned.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

class CompareAgainAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      host.controller.refresh();
      Logger.debug("All refreshed");
   }
   CompareAgainAdapter(SyncHost host) {
      this.host = host;
   }
   final SyncHost host;
}
