/*
 * Handles a click in the target tree: it makes the target pane active and, when the clicked
 * DocumentNode has a sibling, has the panel mark that sibling in the source tree through
 * collectSelection.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.document.DocumentNode;
import t3.utils.compare.ComparisonSide;

class TargetTreeSelectionListener extends SelectionAdapter {
  final SyncPanel panel;

  TargetTreeSelectionListener(SyncPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    panel.activePane = panel.targetPane;
    if(e.item != null && e.item.getData() instanceof DocumentNode) {
      DocumentNode node = (DocumentNode)e.item.getData();
      DocumentNode sibling = node.getSibling();
      if(sibling != null) {
        Tree     t = panel.sourcePane.getView().getTree();
        TreeItem[] i = t.getItems();
        panel.collectSelection(i, sibling, t);
      }
    }
    // Forward sync is always disabled after a target click. Back sync is enabled only when the
    // target side has a selection and canSync() is true.
    panel.forwardButton.setEnabled(false);
    panel.backButton.setEnabled(panel.hasSelection(ComparisonSide.TARGET) && panel.canSync());
  }
}
