/*
 * On selection, calls the host controller's copyOnly with ComparisonSide.TARGET, so the side is
 * fixed here and not taken from the event.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.compare.ComparisonSide;

class CopyTargetOnlyAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      host.controller.copyOnly(ComparisonSide.TARGET);
   }

   CopyTargetOnlyAdapter(SyncHost host) {
      this.host = host;
   }

   final SyncHost host;
}
