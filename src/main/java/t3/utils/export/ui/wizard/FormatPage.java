/*
 * Lets the user pick the export format and, for a view, whether to export the selected documents
 * or all of them. Only formats that fit the sources are listed: SQL formats need a
 * single-collection scope, and the collection format needs every source to have a connection.
 * formats is filled in the same order as the list, so the list's selection index picks the format.
 */
package t3.utils.export.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.export.ExportFormat;
import t3.utils.export.source.ExportSource;
import t3.utils.settings.SettingsStore;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The documents to export (for a view) and the format. SQL formats need a single collection, the
 * collection format a connection.
 */
class FormatPage extends WizardPage {
    private final ExportWizard wizard;
    final List<ExportFormat> formats = new ArrayList<>();
    org.eclipse.swt.widgets.List formatList;
    Button selectedButton;

    FormatPage(ExportWizard wizard) {
        super("format", "Export Format", null);
        setDescription("Choose what to export and the format.");
        this.wizard = wizard;
    }

    @Override
    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        ExportSource documents = wizard.options.documentSource;
        if (documents != null) {
            long selected = documents.count();
            selectedButton = new Button(panel, SWT.RADIO);
            selectedButton.setText("Selected documents (" + selected + ")");
            // With no selected documents this button is disabled and the all-documents button is
            // checked instead, so exactly one radio starts checked.
            selectedButton.setSelection(selected > 0);
            selectedButton.setEnabled(selected > 0);
            Button all = new Button(panel, SWT.RADIO);
            all.setText("All documents of the view (" + wizard.options.itemsSource.count() + ")");
            all.setSelection(selected == 0);
        }
        new Label(panel, SWT.NONE).setText("Format:");
        formatList = new org.eclipse.swt.widgets.List(panel, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        formatList.setLayoutData(GridDataBuilder.createFill().build());
        // Read while getSelectedItems still follows the radio defaults, because the wizard has not
        // finished yet.
        boolean single = wizard.getScope().isSingleCollection;
        boolean connected = wizard.getSelectedItems().stream().allMatch(s -> s.getConnection() != null);
        for (ExportFormat format : ExportFormat.values()) {
            boolean sql = format == ExportFormat.SQL || format == ExportFormat.SQL_LIVE_TABLE;
            if ((single || !sql) && (connected || format != ExportFormat.COLLECTION)) {
                formats.add(format);
                formatList.add(format.toString());
            }
        }
        String last = SettingsStore.getInstance().getSection(ExportWizard.SETTINGS_SECTION).get("format");
        // Preselects the format saved last time. If it is missing or no longer listed, indexOf
        // gives -1, and Math.max turns that into the first entry.
        formatList.select(Math.max(0, formats.stream().map(Enum::name).toList().indexOf(last)));
        setControl(panel);
    }

    ExportFormat getFormat() {
        // The index lines up with formats because both were filled in the same loop.
        return formats.get(formatList.getSelectionIndex());
    }
}
