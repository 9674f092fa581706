package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message, confirmation and choice dialogs.
 */
public final class Dialogs {

    private Dialogs() {
    }

    public static void showError(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }

    public static void showInfo(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }

    /** A warning with the given OK label and Cancel; true when OK is pressed. */
    public static boolean confirm(Shell shell, String title, String message, String okLabel) {
        return askChoice(shell, title, message, MessageDialog.WARNING, new String[] { okLabel, IDialogConstants.CANCEL_LABEL }, 0) == 0;
    }

    /**
     * Asks with one button per label; returns the index of the pressed one, or -1 when the
     * dialog is closed. kind is a MessageDialog kind, such as MessageDialog.QUESTION.
     */
    public static int askChoice(Shell shell, String title, String message, int kind, String[] labels, int defaultIndex) {
        return new MessageDialog(shell, title, null, message, kind, defaultIndex, labels).open();
    }
}
