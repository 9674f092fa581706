/*
 * Moves the SyncPanel one page back after prepareNavigation, and does nothing when it is already
 * at offset 0.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageBackListener extends SelectionAdapter {
  final SyncPanel panel;

  PageBackListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.prepareNavigation();
    if(panel.pageOffset == 0)
      return;
    // Clamped at zero, e.g. offset 30 with page size 50 goes to offset 0, not -20.
    int offset = Math.max(0,panel.pageOffset - panel.pageSize);
    panel.setPage(offset, panel.pageSize);
  }
}
