/*
 * On selection, hands off to the host controller's copyAll; the adapter keeps no state beyond its
 * host.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyAllAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      host.controller.copyAll();
   }
   CopyAllAdapter(SyncHost host) {
      this.host = host;
   }
   final SyncHost host;
}
