/*
 * On selection, builds a new SyncLaunchDialog parented on the main window's shell and opens it; a
 * fresh dialog is made on each click.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;


class OpenDialogAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      (new SyncLaunchDialog(window.getShell())).open();
   }
   OpenDialogAdapter(SyncMainWindow window) {
      this.window = window;
   }
   final SyncMainWindow window;
}
