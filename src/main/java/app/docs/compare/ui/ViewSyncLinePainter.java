/*
 * Paint listener that links each root node in the source tree to its counterpart in the target
 * tree with a 1 px line across the gap between the trees. Items of both trees are indexed with
 * TreeItemLookup.mapByNodeIndex. A source root is linked only if it has a sibling with a target
 * item and its path is not ignored. Both row midpoints are turned into canvas coordinates, and the
 * root's node kind decides whether an arrowhead, an arrow, a dashed line or a plain line is drawn.
 */
package app.docs.compare.ui;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

import t3.core.nodes.NodeKinds;
import t3.utils.TreeItemLookup;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.theming.ThemeManager;

class ViewSyncLinePainter implements PaintListener {
   @Override
   public void paintControl(PaintEvent event) {
      // Differing row heights trigger a relayout of both trees' parents, so the rows line up
      // before drawing.
      if (view.sourcePanel.getDocsView().getTree().getItemHeight() != view.targetPanel.getDocsView().getTree().getItemHeight()) {
         view.sourcePanel.getDocsView().getParent().layout(true, true);
         view.targetPanel.getDocsView().getParent().layout(true, true);
      }

      Collection items = TreeItemLookup.mapByNodeIndex(view.sourcePanel.getDocsView().getTree().getItems()).values();
      Map targetItems = TreeItemLookup.mapByNodeIndex(view.targetPanel.getDocsView().getTree().getItems());
      Iterator iterator = items.iterator();

      while(true) {
         TreeItem item;
         DocumentNode data;
         DocumentNode sibling;
         TreeItem targetItem;
         // These loops skip a source item unless its node is a root and has a sibling, that
         // sibling has an item in the target tree, and its path does not match the ignored field.
         do {
            do {
               do {
                  do {
                     if (!iterator.hasNext()) {
                        return;
                     }

                     item = (TreeItem)iterator.next();
                     data = (DocumentNode)item.getData();
                  } while(!data.isRoot());

                  sibling = data.getSibling();
               } while(sibling == null);

               targetItem = (TreeItem)targetItems.get(sibling);
            } while(targetItem == null);
         } while(view.sourcePanel.ignoredField.matchesPath(data.getPath()));

         item.setForeground(view.getDisplay().getSystemColor(SWT.COLOR_BLACK));
         targetItem.setForeground(view.getDisplay().getSystemColor(SWT.COLOR_BLACK));
         Rectangle itemBounds = item.getBounds();
         Rectangle targetItemBounds = targetItem.getBounds();
         Rectangle sourcePanelBounds = view.sourcePanel.getBounds();
         Rectangle targetPanelBounds = view.targetPanel.getBounds();
         Point sourceOrigin = view.toDisplay(sourcePanelBounds.x - 2, sourcePanelBounds.y);
         Point targetOrigin = view.toDisplay(targetPanelBounds.x, targetPanelBounds.y);
         // Vertical midpoint of each row: a row at y 40 with height 18 gives 49.
         int sourceY = itemBounds.y + itemBounds.height / 2;
         int targetY = targetItemBounds.y + targetItemBounds.height / 2;
         Point sourceRow = view.sourcePanel.getDocsView().getTree().toDisplay(0, sourceY);
         Point targetRow = view.targetPanel.getDocsView().getTree().toDisplay(0, targetY);
         // The line runs from 2 px left of the source panel's right edge to the target panel's
         // left edge, with both ends moved into canvas coordinates.
         Point lineStart = view.canvas.toControl(sourceOrigin.x + sourcePanelBounds.width, sourceRow.y);
         Point lineEnd = view.canvas.toControl(targetOrigin.x, targetRow.y);
         event.gc.setAntialias(SWT.ON);
         event.gc.setLineWidth(1);
         boolean darkTheme = ThemeManager.current.isDarkTheme();
         // Foreground and background use the same colour in each theme: white when dark, black when light.
         event.gc.setForeground(view.getDisplay().getSystemColor(darkTheme ? SWT.COLOR_WHITE : SWT.COLOR_BLACK));
         event.gc.setBackground(view.getDisplay().getSystemColor(darkTheme ? SWT.COLOR_WHITE : SWT.COLOR_BLACK));
         DocumentRoot root = data.getRoot();
         // The sets are tested in this order. A kind found in arrowKinds gets drawArrowHead, with
         // 8.0 and 40 degrees converted to radians, even if lineKinds also holds it. The dashed
         // flag applies only to kinds in neither set.
         if (view.arrowKinds.contains(NodeKinds.kindOf(root))) {
            view.drawArrowHead(event.gc, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, 8.0D, Math.toRadians(40.0D));
         } else if (view.lineKinds.contains(NodeKinds.kindOf(root))) {
            view.drawArrow(event.gc, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
         } else if (view.dashed) {
            view.drawDashedLine(event.gc, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
         } else {
            event.gc.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
         }
      }
   }

   ViewSyncLinePainter(SyncPanel view) {
      this.view = view;
   }

   final SyncPanel view;
}
