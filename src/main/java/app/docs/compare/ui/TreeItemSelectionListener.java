/*
 * On a tree selection, records the active pane as the previous one. If the item holds a
 * DocumentNode with a sibling, it asks the panel to collect a selection for that sibling among the
 * top-level items of the primary panel's tree.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.document.DocumentNode;

class TreeItemSelectionListener extends SelectionAdapter {
  final SyncPanel view;

  TreeItemSelectionListener(SyncPanel view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Recorded before any check, so it also happens for null items and non-document data.
    view.previousPanel = view.activePane;
    if (e.item != null) {
      Object data = e.item.getData();
      if (data instanceof DocumentNode) {
        DocumentNode node = (DocumentNode) data;
        DocumentNode siblingNode = node.getSibling();
        if (siblingNode != null) {
          Tree tree = view.primaryPanel.getTreeViewer().getTree();
          TreeItem[] rootItems = tree.getItems();
          view.collectSelection(rootItems, siblingNode, tree);
        }
      }
    }
  }
}
