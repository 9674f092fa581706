/*
 * Fills the given menu through the owner each time the menu is shown, so its items reflect the
 * state at that moment.
 */
package t3.utils.operations.toolbar;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownListener extends MenuAdapter {

	final Menu menu;
	final ToolbarHandler owner;

	MenuShownListener(ToolbarHandler owner, Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		owner.populateMenu(menu);
	}

}
