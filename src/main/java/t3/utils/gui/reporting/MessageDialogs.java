package t3.utils.gui.reporting;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.Dialogs;

/**
 * Tells the user something that needs no answer.
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    public static void show(Shell shell, String title, String message) {
        Dialogs.showInfo(shell, title, message);
    }
}
