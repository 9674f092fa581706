/*
 * On selection, asks the panel to synchronise the two trees in the order they were given at
 * construction.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

class TreeSyncSelectionListener extends SelectionAdapter {
  final SyncPanel panel;
  final Tree       firstTree;
  final Tree       secondTree;

  TreeSyncSelectionListener(SyncPanel panel, Tree firstTree, Tree secondTree) {
    this.panel = panel;
    this.firstTree = firstTree;
    this.secondTree = secondTree;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Same call as ReverseTreeSyncListener; the direction depends only on the argument order.
    panel.syncTrees(firstTree, secondTree);
  }
}
