package t3.utils.keys;

import org.eclipse.swt.widgets.MenuItem;

import t3.utils.actions.MenuActionId;
import t3.utils.gui.TextMenuItem;

/**
 * The key bindings of commands.
 */
public class KeyBindings {

    /** Shows the command's key on a text menu item. */
    public static void bind(MenuItem item, MenuActionId command) {
        if (item instanceof TextMenuItem textItem) {
            textItem.setKeyBinding(command.getAccelerator());
        }
    }
}
