package t3.utils.shortcuts;

import org.eclipse.swt.events.KeyListener;

/**
 * Key listeners that run the actions of a binder.
 */
public final class ShortcutKeyListeners {

    private ShortcutKeyListeners() {
    }

    /** Runs the action bound to a pressed key and consumes the key. */
    public static KeyListener forBinder(ShortcutBinder binder) {
        return KeyListener.keyPressedAdapter(e -> e.doit = !binder.table.handleKeyPressed(e.keyCode, e.stateMask, null));
    }
}
