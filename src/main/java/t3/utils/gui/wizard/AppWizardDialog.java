package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that the program's wizards run in.
 */
public class AppWizardDialog extends WizardDialog {

    public AppWizardDialog(Shell parent, IWizard wizard) {
        super(parent, wizard);
    }
}
