/*
 * On selection, calls the host controller's removeOnly with ComparisonSide.TARGET; the controller
 * decides which documents that removes.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class RemoveTargetOnlyAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      host.controller.removeOnly(ComparisonSide.TARGET);
   }

   RemoveTargetOnlyAdapter(SyncHost host) {
      this.host = host;
   }

   final SyncHost host;
}
