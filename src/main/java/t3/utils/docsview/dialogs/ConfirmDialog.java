package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.security.actions.ActionOptions;

/**
 * Asks OK or Cancel before a change; OK stays disabled where the change is not allowed.
 */
public class ConfirmDialog extends MessageDialog {

    private final ActionOptions options;

    /** icon is SWT.ICON_WARNING or SWT.ICON_QUESTION. */
    public ConfirmDialog(Shell shell, String message, int icon, ActionOptions options) {
        super(shell, "Confirm", null, options.isAllowed() ? message : message + "\n\nYou may not change the documents of this collection.",
                icon == SWT.ICON_WARNING ? WARNING : QUESTION, 0, IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL);
        this.options = options;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setEnabled(options.isAllowed());
    }
}
