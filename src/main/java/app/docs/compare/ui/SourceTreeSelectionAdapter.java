/*
 * When a row in the source tree is selected, marks the source pane active and asks the panel to
 * select the linked node in the target tree.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

import app.utils.document.DocumentNode;

class SourceTreeSelectionAdapter extends SelectionAdapter {
   @Override
   public void widgetSelected(SelectionEvent event) {
      // Set first, so this happens even for events with no DocumentNode item or no sibling.
      view.activePane = view.sourcePanel;
      Object node;
      if (event.item != null && (node = event.item.getData()) instanceof DocumentNode) {
         node = ((DocumentNode)node).getSibling();
         if (node != null) {
            Tree tree = view.targetPanel.getDocsView().getTree();
            view.collectSelection(tree.getItems(), (DocumentNode)node, tree);
         }
      }

   }

   SourceTreeSelectionAdapter(SyncPanel view) {
      this.view = view;
   }

   final SyncPanel view;
}
