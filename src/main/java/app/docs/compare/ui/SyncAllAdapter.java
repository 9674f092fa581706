/*
 * On selection, calls the host controller's syncAll; the adapter adds no checks or state of its
 * own.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SyncAllAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      host.controller.syncAll();
   }
   SyncAllAdapter(SyncHost host) {
      this.host = host;
   }
   final SyncHost host;
}
