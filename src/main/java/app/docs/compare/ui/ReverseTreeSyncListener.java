/*
 * On selection, asks the panel to synchronise the two trees given at construction, in that stored
 * order.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

class ReverseTreeSyncListener extends SelectionAdapter {
  final SyncPanel panel;
  final Tree       firstTree;
  final Tree       secondTree;

  ReverseTreeSyncListener(SyncPanel panel, Tree firstTree, Tree secondTree) {
    this.panel = panel;
    this.firstTree = firstTree;
    this.secondTree = secondTree;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Same call as TreeSyncSelectionListener; the direction depends only on the order the trees
    // were passed.
    panel.syncTrees(firstTree, secondTree);
  }
}
