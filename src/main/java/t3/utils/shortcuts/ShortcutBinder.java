package t3.utils.shortcuts;

/**
 * Keys of a control, each bound to an action without modifiers.
 */
public class ShortcutBinder {

    final ShortcutTable<Void> table = new ShortcutTable<>();

    /** The binding of the key, whose action {@code onInvoke} sets. */
    public Binding bindKey(int keyCode) {
        return action -> table.on(keyCode, 0, c -> true, c -> action.run());
    }

    public interface Binding {
        void onInvoke(Runnable action);
    }
}
