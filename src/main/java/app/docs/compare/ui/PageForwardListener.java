/*
 * Advances by the number of source nodes currently shown rather than by pageSize, e.g. offset 50
 * with 20 nodes shown moves to offset 70; prepareNavigation runs first.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageForwardListener extends SelectionAdapter {
  final SyncPanel panel;

  PageForwardListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.prepareNavigation();
    panel.setPage(panel.pageOffset + panel.sourceNodes.size(),panel.pageSize);
  }
}
