/*
 * Opens a drop-down menu below the toolbar when a toolbar item is selected.
 */
package app.docs.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class MenuDropdownListener extends SelectionAdapter {
  final ToolBar  toolBar;
  final Menu     menu;
  final ToolItem item;
  final SyncPanel panel;

  MenuDropdownListener(SyncPanel panel, ToolBar toolBar, Menu menu, ToolItem item) {
    this.panel = panel;
    this.toolBar = toolBar;
    this.menu = menu;
    this.item = item;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    // Maps the toolbar's point (1,1) to screen coordinates and moves it down by the item's height.
    // With the toolbar at screen (200,100) and an item 24 high, the menu opens at (201,125), so
    // horizontally it follows the toolbar's left edge.
    Point pt = toolBar.toDisplay(1, 1);
    menu.setLocation(pt.x, pt.y + item.getBounds().height);
    menu.setVisible(true);
  }
}
