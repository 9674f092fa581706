package t3.utils.shortcuts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;

/**
 * Key bindings of a view: a key with its modifiers runs an action when the context allows it.
 * Key codes of letters are lower case; Ctrl is SWT.MOD1.
 */
public class ShortcutTable<C> {

    private record Binding<C>(int keyCode, int modifiers, boolean traverse, Predicate<C> enabled, Consumer<C> action) {
    }

    private final List<Binding<C>> bindings = new ArrayList<>();

    /** Binds a key that arrives as a key press. */
    public ShortcutTable<C> on(int keyCode, int modifiers, Predicate<C> enabled, Consumer<C> action) {
        bindings.add(new Binding<>(keyCode, modifiers, false, enabled, action));
        return this;
    }

    /** Binds a key that arrives as a traverse event, such as Return. */
    public ShortcutTable<C> onTraverse(int keyCode, int modifiers, Predicate<C> enabled, Consumer<C> action) {
        bindings.add(new Binding<>(keyCode, modifiers, true, enabled, action));
        return this;
    }

    /** Runs the action bound to the key; false when none is bound or the context refuses it. */
    public boolean handleKeyPressed(int keyCode, int stateMask, C context) {
        return handle(keyCode, stateMask, context, false);
    }

    public boolean handleTraverse(int keyCode, int stateMask, C context) {
        return handle(keyCode, stateMask, context, true);
    }

    /** Runs the action bound to the key pressed, for bindings that need no context. */
    public boolean handle(int keyCode, int stateMask) {
        return handleKeyPressed(keyCode, stateMask, null);
    }

    private boolean handle(int keyCode, int stateMask, C context, boolean traverse) {
        int key = Character.toLowerCase(keyCode);
        for (Binding<C> binding : bindings) {
            if (binding.traverse == traverse && binding.keyCode == key && binding.modifiers == (stateMask & SWT.MODIFIER_MASK)
                    && binding.enabled.test(context)) {
                binding.action.accept(context);
                return true;
            }
        }
        return false;
    }
}
