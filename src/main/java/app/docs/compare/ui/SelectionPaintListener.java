package app.docs.compare.ui;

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
      // Bit 32 is SWT.HOT. Outside Windows, or when the row is not hot, the bit is cleared so no
      // hover highlight is drawn.
      if ((event.detail & 32) != 0 && PlatformUtil.isWindows()) {
         gc = event.gc;
         gc.setForeground(panel.getDisplay().getSystemColor(2));
         gc.fillRectangle(event.getBounds());
      } else {
         event.detail &= -33;
      }
      // Bit 2 is SWT.SELECTED. Clearing it after the fill keeps the default selection drawing from
      // running over this fill.
      if ((event.detail & 2) != 0 && PlatformUtil.isWindows()) {
         gc = event.gc;
         gc.setForeground(panel.getDisplay().getSystemColor(27));
         gc.setBackground(panel.getDisplay().getSystemColor(26));
         gc.fillRectangle(event.getBounds());
         event.detail &= -3;
      }
   }

   SelectionPaintListener(SyncPanel panel) {
      this.panel = panel;
   }

   final SyncPanel panel;
}
