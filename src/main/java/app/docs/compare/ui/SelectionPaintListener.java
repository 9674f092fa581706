package app.docs.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import t3.utils.PlatformUtil;

/**
 * Paints hot and selected rows itself on Windows. Elsewhere it only suppresses hot tracking and
 * leaves selection to the native tree.
 */
class SelectionPaintListener implements Listener {
   @Override
   public void handleEvent(Event event) {
      GC gc;
      // Outside Windows, or when the row is not hot, SWT.HOT is cleared so no
      // hover highlight is drawn.
      if ((event.detail & SWT.HOT) != 0 && PlatformUtil.isWindows()) {
         gc = event.gc;
         gc.setForeground(panel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
         gc.fillRectangle(event.getBounds());
      } else {
         event.detail &= ~SWT.HOT;
      }
      // Clearing SWT.SELECTED after the fill keeps the default selection drawing from
      // running over this fill.
      if ((event.detail & SWT.SELECTED) != 0 && PlatformUtil.isWindows()) {
         gc = event.gc;
         gc.setForeground(panel.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
         gc.setBackground(panel.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
         gc.fillRectangle(event.getBounds());
         event.detail &= ~SWT.SELECTED;
      }
   }

   SelectionPaintListener(SyncPanel panel) {
      this.panel = panel;
   }

   final SyncPanel panel;
}
