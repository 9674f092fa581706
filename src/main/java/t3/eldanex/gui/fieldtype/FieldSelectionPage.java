/*
 * The single page of FieldSelectionWizard, with its settings behaviour inherited from
 * FieldSettingsPage. Both navigation methods return null, so the wizard offers no Back or Next
 * page.
 */
package t3.eldanex.gui.fieldtype;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.fields.FieldSelectionSettings;

class FieldSelectionPage extends FieldSettingsPage {

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    /**
     * The selectAll, readOnly and allowEmpty flags pass unchanged to FieldSettingsPage.
     */
    FieldSelectionPage(FieldSelectionWizard wizard, FieldSelectionSettings settings, boolean selectAll, boolean readOnly, boolean allowEmpty) {
        super(settings, selectAll, readOnly, allowEmpty);
        this.wizard = wizard;
    }

    final FieldSelectionWizard wizard;
}
