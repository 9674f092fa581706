package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable dialog whose title may be set before its shell exists.
 */
public class TitledDialog extends Dialog {

    private String title;

    public TitledDialog(Shell parentShell) {
        super(parentShell);
    }

    public void setTitle(String title) {
        this.title = title;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title);
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
