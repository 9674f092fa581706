package t3.utils.keys;

import org.eclipse.swt.events.KeyListener;

/**
 * Key listeners that run the commands of key bindings.
 */
public final class KeyListeners {

    private KeyListeners() {
    }

    public static KeyListener of(KeyBindings bindings) {
        return KeyListener.keyPressedAdapter(bindings::handle);
    }
}
