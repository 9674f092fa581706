/*
 * Lets the user check fields in a tree and writes every new selection straight into the shared
 * FieldSelectionSettings. The page starts incomplete and becomes complete once a reported
 * selection is non-empty, or on any reported selection when empty ones are allowed.
 */
package t3.eldanex.gui.fieldtype;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.fields.FieldSelectionSettings;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A wizard page with the field tree of the settings' document; the checked fields go into the
 * settings at every change.
 */
public class FieldSettingsPage extends WizardPage {

    public FieldSettingsPage(FieldSelectionSettings settings, boolean selectAll, boolean readOnly, boolean allowEmpty) {
        super("fields", "Select Fields", null);
        setDescription("Check the fields to include.");
        this.settings = settings;
        this.selectAll = selectAll;
        this.readOnly = readOnly;
        this.allowEmpty = allowEmpty;
        // The constructor never looks at the stored selection, so the page only becomes complete
        // through the widget's callback.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        FieldSelectionWidget widget = new FieldSelectionWidget(panel, settings.getDefaults(), selection -> {
            settings.setSelected((List<String>) selection);
            setPageComplete(allowEmpty || !settings.getSelected().isEmpty());
        });
        // With selectAll the stored selection is not applied and the widget keeps its own initial
        // checks; a null stored selection pre-checks nothing.
        if (!selectAll) {
            widget.selectionManager.select(settings.getSelected() == null ? List.of() : settings.getSelected());
        }
        widget.populate();
        // Disabling the whole panel leaves a read-only page visible but unchangeable.
        panel.setEnabled(!readOnly);
        setControl(panel);
    }

    private final FieldSelectionSettings settings;
    private final boolean selectAll;
    private final boolean readOnly;
    private final boolean allowEmpty;
}
