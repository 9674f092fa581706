package app.utils.docsview;

import org.eclipse.swt.widgets.Menu;

import t3.utils.actions.MenuActionId;

/**
 * The menu an item goes into and the command it runs.
 */
record MenuItemSpec(Menu getMenu, MenuActionId getCommandId) {
}
