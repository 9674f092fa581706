package app.utils.docsview;

import t3.security.actions.ActionOptions;
import t3.utils.connman.Connection;

/**
 * Kinds of actions that change documents; a read-only connection allows none of them.
 */
enum ActionType {
    UPDATE, DELETION;

    boolean isEnabledFor(Connection connection) {
        return !connection.isReadOnly();
    }

    void applyTo(ActionOptions options, boolean enabled) {
        options.setEnabled(enabled);
    }
}
