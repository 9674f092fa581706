package t3.utils.keys;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.swt.events.KeyEvent;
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

    /** The data key of a control whose pop-up takes the keys for now: its bindings wait. */
    public static final String SUSPENDED = "keyBindings.suspended";

    private final Map<Predicate<KeyEvent>, Runnable> actions = new LinkedHashMap<>();

    /** The key stroke of the next action: {@code on(stroke).run(action)}. */
    public Binding on(Predicate<KeyEvent> stroke) {
        return action -> {
            actions.put(stroke, action);
            return this;
        };
    }

    /** Runs the actions bound to the key that was pressed. */
    public void handle(KeyEvent event) {
        if (event.widget.getData(SUSPENDED) != null) {
            return;
        }
        actions.forEach((stroke, action) -> {
            if (stroke.test(event)) {
                action.run();
            }
        });
    }

    public interface Binding {
        KeyBindings run(Runnable action);
    }
}
