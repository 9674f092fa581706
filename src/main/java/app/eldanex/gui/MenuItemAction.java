package app.eldanex.gui;

import t3.utils.actions.MenuActionId;

/**
 * A menu item bound to a menu command: its label, the command (whose key the label shows),
 * whether it is enabled, and what it does.
 */
record MenuItemAction(String label, MenuActionId actionId, boolean enabled, Runnable action) {
}
