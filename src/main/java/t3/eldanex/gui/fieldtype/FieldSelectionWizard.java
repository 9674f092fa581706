/*
 * A one-page wizard whose FieldSelectionPage edits a copy of the given FieldSelectionSettings, and
 * the caller reads the edited copy back through getSettings. addPages builds the page from the
 * stored flags, and canFinish depends on that page.
 */
package t3.eldanex.gui.fieldtype;

import t3.eldanex.gui.fields.FieldSelectionSettings;
import t3.utils.gui.wizard.BaseWizard;

public class FieldSelectionWizard extends BaseWizard {

    @Override
    public void addPages() {
        this.currentPage = new FieldSelectionPage(this, this.settings, this.selectAll, this.readOnly, this.allowEmpty);
        this.addPage(this.currentPage);
    }

    @Override
    public boolean canFinish() {
        // Finishing is allowed only while the page created in addPages is the one on display and
        // it reports itself complete.
        return this.currentPage.equals(this.getContainer().getCurrentPage()) && this.currentPage.isPageComplete();
    }

    public FieldSelectionSettings getSettings() {
        return this.settings;
    }

    public FieldSelectionWizard(String title, boolean selectAll, boolean readOnly, boolean allowEmpty, FieldSelectionSettings settings) {
        this.title = title;
        this.selectAll = selectAll;
        this.readOnly = readOnly;
        this.allowEmpty = allowEmpty;
        // Work on a copy so the caller's settings stay untouched until the wizard finishes
        FieldSelectionSettings copy = new FieldSelectionSettings();
        // Only the selected and default values are carried over into the copy.
        copy.setSelected(settings.getSelected());
        copy.setDefaults(settings.getDefaults());
        this.settings = copy;
    }

    @Override
    public String getWindowTitle() {
        return this.title;
    }

    /**
     * This copy is the object the page edits and getSettings returns.
     */
    private final FieldSelectionSettings settings;
    private final String title;
    private final boolean selectAll;
    private final boolean readOnly;
    private final boolean allowEmpty;
    private FieldSettingsPage currentPage;
}
