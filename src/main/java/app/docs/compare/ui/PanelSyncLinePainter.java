/*
 * Paint listener that draws a connecting line across the gap between the source and target trees
 * for each source row whose node is linked to a target node. It lists the source tree's items and
 * maps the target tree's items by node. For each linked, non-ignored pair, it turns both rows'
 * vertical midpoints into canvas coordinates before drawing. The line colour comes from
 * SyncPanel.lineColour for the source node, and the theme picks a single or an outlined stroke.
 */
package app.docs.compare.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.TreeItemLookup;
import app.utils.document.DocumentNode;
import t3.utils.gui.theming.ThemeManager;

class PanelSyncLinePainter implements PaintListener {
   @Override
   public void paintControl(PaintEvent event) {
      // If the two trees report different row heights, both parents are laid out again so the rows
      // line up before any line is drawn.
      if (panel.sourcePanel.getDocsView().getTree().getItemHeight() != panel.targetPanel.getDocsView().getTree().getItemHeight()) {
         panel.sourcePanel.getDocsView().getParent().layout(true, true);
         panel.targetPanel.getDocsView().getParent().layout(true, true);
      }

      List items = TreeItemLookup.toList(panel.sourcePanel.getDocsView().getTree().getItems());
      Map targetItems = TreeItemLookup.mapByNode(panel.targetPanel.getDocsView().getTree().getItems());
      Iterator iterator = items.iterator();

      while(true) {
         TreeItem item;
         TreeItem targetItem;
         while(true) {
            if (!iterator.hasNext()) {
               return;
            }

            item = (TreeItem)iterator.next();
            Object data = item.getData();
            // A row gets no line if it has no sibling, if its sibling has no item in the target
            // tree, or if its path matches the source panel's ignored field.
            DocumentNode sibling = ((DocumentNode)data).getSibling();
            if (sibling != null) {
               targetItem = (TreeItem)targetItems.get(sibling);
               if (targetItem == null) {
                  continue;
               }

               if (!panel.sourcePanel.ignoredField.matchesPath(((DocumentNode)data).getPath())) {
                  break;
               }
            }
         }

         item.setForeground(panel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
         targetItem.setForeground(panel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
         Rectangle itemBounds = item.getBounds();
         Rectangle targetItemBounds = targetItem.getBounds();
         Rectangle sourcePanelBounds = panel.sourcePanel.getBounds();
         Rectangle targetPanelBounds = panel.targetPanel.getBounds();
         // The start x is 2 px left of the source panel's right edge and the end x is the target
         // panel's left edge, both first taken in display coordinates.
         Point sourceOrigin = panel.toDisplay(sourcePanelBounds.x - 2, sourcePanelBounds.y);
         Point targetOrigin = panel.toDisplay(targetPanelBounds.x, targetPanelBounds.y);
         // Vertical midpoint of the row: for example, a row at y 40 with height 18 gives 40 + 9 =
         // 49.
         int sourceY = itemBounds.y + itemBounds.height / 2;
         int targetY = targetItemBounds.y + targetItemBounds.height / 2;
         Point sourceRow = panel.sourcePanel.getDocsView().getTree().toDisplay(0, sourceY);
         Point targetRow = panel.targetPanel.getDocsView().getTree().toDisplay(0, targetY);
         // Both ends are converted from display coordinates into the canvas's own coordinates.
         Point lineStart = panel.canvas.toControl(sourceOrigin.x + sourcePanelBounds.width, sourceRow.y);
         Point lineEnd = panel.canvas.toControl(targetOrigin.x, targetRow.y);
         event.gc.setAntialias(SWT.ON);
         // The single style draws one 5 px line in the diff colour. Otherwise a 5 px line in
         // system grey is overdrawn by a 3 px diff-coloured line, leaving a 1 px edge on each
         // side.
         if (ThemeManager.current.useSingleLineStyle()) {
            event.gc.setForeground(panel.lineColour((DocumentNode)item.getData()));
            event.gc.setLineWidth(5);
            event.gc.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
         } else {
            event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
            event.gc.setLineWidth(5);
            event.gc.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
            event.gc.setForeground(panel.lineColour((DocumentNode)item.getData()));
            event.gc.setLineWidth(3);
            event.gc.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
         }
      }
   }

   PanelSyncLinePainter(SyncPanel panel) {
      this.panel = panel;
   }

   final SyncPanel panel;
}
