package t3.utils.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.TitledDialog;

/**
 * A dialog that edits data the program shows elsewhere. A modeless one does not block: its
 * owner keeps working while it is open, and open() returns at once.
 */
public abstract class DialogLiveDataEditor extends TitledDialog {

    protected DialogLiveDataEditor(Shell shell, boolean modeless) {
        super(shell);
        if (modeless) {
            setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL | SWT.MODELESS);
            setBlockOnOpen(false);
        }
    }
}
