package t3.utils.keys;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

/**
 * The key strokes that commands are bound to.
 */
public final class KeyStrokes {

    private KeyStrokes() {
    }

    /** Enter, on the main keys or the keypad. */
    public static Predicate<KeyEvent> confirm() {
        return e -> e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR;
    }
}
