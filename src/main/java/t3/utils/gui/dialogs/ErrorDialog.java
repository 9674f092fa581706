/*
 * Shows a throwable in an error dialog, using its message, or its toString when the message is
 * null.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Shows an exception to the user.
 */
public final class ErrorDialog {

    private ErrorDialog() {
    }

    public static void show(Shell shell, String title, Throwable error) {
        Dialogs.showError(shell, title, error.getMessage() != null ? error.getMessage() : error.toString());
    }
}
