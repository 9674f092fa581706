package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard whose finish just closes it; the caller reads the results afterwards.
 */
public abstract class BaseWizard extends Wizard {

    @Override
    public boolean performFinish() {
        return true;
    }
}
