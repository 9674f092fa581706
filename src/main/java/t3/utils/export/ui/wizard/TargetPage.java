/*
 * A wizard page that rebuilds its controls each time it is shown, based on the format chosen on
 * the format page and the sources selected in the wizard. The fields that hold widgets stay null
 * whenever the current format does not show that widget, and both validate and createOptions
 * branch on those nulls. Typing in any text field reruns validate, which sets the error message
 * and page completion. createOptions then turns the widgets' state into the options object that
 * creates the writers.
 */
package t3.utils.export.ui.wizard;

import java.nio.file.Paths;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.google.common.collect.Iterables;

import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.export.CopyMode;
import app.utils.export.ExportFormat;
import app.utils.export.ExportSettings;
import app.utils.export.ExportTargetName;
import t3.eldanex.gui.fields.FieldSelectionSettings;
import t3.eldanex.gui.fieldtype.FieldSelectionWizard;
import t3.utils.bson.DocumentConverter;
import t3.utils.export.source.ExportSource;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The target of the chosen format: a folder (and file name for one file), the CSV fields, a
 * collection and copy mode, or the address of an SQL database. Made anew each time it is shown.
 */
class TargetPage extends WizardPage {
    private final ExportWizard wizard;
    private Composite panel;
    private ExportFormat format;
    private List<ExportSource> sources;
    /**
     * Package-private widget fields, reset to null on every rebuild; null means the current format
     * does not show that control.
     */
    Text folderText;
    Text nameText;
    Text databaseText;
    Text collectionText;
    Combo modeCombo;
    Text jdbcText;
    Button dropButton;
    Label fieldsLabel;
    /**
     * Non-null only for CSV; validate uses it to tell whether the fields label exists.
     */
    FieldSelectionSettings fields;

    TargetPage(ExportWizard wizard) {
        super("target", "Export Target", null);
        setDescription("Choose where to export to.");
        this.wizard = wizard;
        // The page is incomplete until build calls validate with the prefilled values.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        panel = new Composite(parent, SWT.NONE);
        // Three columns: a label plus a field spanning two, the folder field plus its Browse
        // button, or a checkbox spanning all three.
        panel.setLayout(GridLayoutBuilder.create().columns(3).build());
        setControl(panel);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The controls are rebuilt on every show, so a changed format or selection on earlier
            // pages takes effect.
            build();
        }
        super.setVisible(visible);
    }

    private void build() {
        for (Control control : panel.getChildren()) {
            control.dispose();
        }
        // The old widgets were just disposed, and validate reads every non-null text field;
        // leaving the fields set would make it call getText on disposed widgets.
        folderText = nameText = databaseText = collectionText = jdbcText = null;
        modeCombo = null;
        dropButton = null;
        fields = null;
        format = wizard.formatPage.getFormat();
        sources = wizard.getSelectedItems();
        // At least one source must be selected; the defaults below are taken from the first
        // source.
        ExportSource first = sources.get(0);
        ExportSettings settings = wizard.options.settings;
        switch (format) {
            case COLLECTION -> {
                databaseText = field("Target database:", first.getDatabaseName());
                // The collection name is asked only for one source; with several, targetCollection
                // stays null and each source gets its own name from the options.
                if (sources.size() == 1) {
                    collectionText = field("Target collection:", first.getCollectionName() + "_copy");
                }
                new Label(panel, SWT.NONE).setText("Copy mode:");
                modeCombo = new Combo(panel, SWT.READ_ONLY);
                modeCombo.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
                // Entries follow CopyMode.values() order, which lets createOptions map the
                // selected index back with values()[index]; select(0) preselects the first
                // constant.
                for (CopyMode mode : CopyMode.values()) {
                    modeCombo.add(mode.toLongDescription());
                }
                modeCombo.select(0);
            }
            case SQL_LIVE_TABLE -> {
                jdbcText = field("JDBC address:", AppSettings.getInstance().getSqlJdbcUrl());
                dropButton = check("Drop existing tables");
            }
            default -> {
                folderText = field("Folder:", settings.getDefaultPath());
                // This replaces the two-column span that field() set, so the folder takes one
                // column and the Browse button takes the third.
                folderText.setLayoutData(GridDataBuilder.createBar().build());
                Button browse = new Button(panel, SWT.PUSH);
                browse.setText("Browse...");
                browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    DirectoryDialog dialog = new DirectoryDialog(getShell());
                    dialog.setFilterPath(folderText.getText());
                    String folder = dialog.open();
                    // The dialog returns null when it is cancelled, and the folder is then left as
                    // it was.
                    if (folder != null) {
                        folderText.setText(folder);
                    }
                }));
                // An archive is named after the database by default. A single collection in any
                // file format except a BSON folder gets an editable file name. Otherwise nameText
                // stays null and each source keeps its own name.
                if (format == ExportFormat.BSON_ARCHIVE) {
                    nameText = field("Archive name:", first.getDatabaseName());
                } else if (wizard.getScope().isSingleCollection && format != ExportFormat.BSON_FOLDER) {
                    nameText = field("File name:", first.getCollectionName());
                }
                if (format == ExportFormat.CSV) {
                    fields = new FieldSelectionSettings();
                    // The defaults come from up to 100 documents of each source, merged into one
                    // document.
                    fields.setDefaults(sample(sources));
                    fieldsLabel = new Label(panel, SWT.NONE);
                    fieldsLabel.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
                    Button choose = new Button(panel, SWT.PUSH);
                    choose.setText("Fields...");
                    choose.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> chooseFields()));
                }
                if (format == ExportFormat.SQL) {
                    dropButton = check("Drop existing tables");
                }
            }
        }
        // validate runs after all widgets exist so completion reflects the prefilled values;
        // layout then places the new children.
        validate();
        panel.layout(true, true);
    }

    /**
     * A label and a text field across the rest of the row.
     */
    private Text field(String label, String value) {
        new Label(panel, SWT.NONE).setText(label);
        Text text = new Text(panel, SWT.BORDER);
        text.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        // A null default shows as an empty field, which validate reports as unfilled.
        text.setText(value == null ? "" : value);
        // Each keystroke revalidates the page.
        text.addModifyListener(e -> validate());
        return text;
    }

    private Button check(String label) {
        Button button = new Button(panel, SWT.CHECK);
        button.setText(label);
        // Spans all three columns, so the checkbox fills its own row.
        button.setLayoutData(GridDataBuilder.createBar().span(3, 1).build());
        return button;
    }

    private void chooseFields() {
        // The second argument is true when the user has not chosen fields yet.
        FieldSelectionWizard fieldWizard = new FieldSelectionWizard("Export Fields", fields.getSelected() == null, false, false, fields);
        if (new AppWizardDialog(getShell(), fieldWizard).open() == Window.OK) {
            // The selection is copied back only when the dialog ends with OK; a cancel keeps the
            // previous choice.
            fields.setSelected(fieldWizard.getSettings().getSelected());
            validate();
        }
    }

    /**
     * The chosen CSV fields; all top-level fields until the user chooses.
     */
    List<String> csvFields() {
        // Until a choice is made, the names of the sample's top-level children are used; a sample
        // {a:1, b:{c:2}} gives [a, b].
        return fields.getSelected() != null ? fields.getSelected() : fields.getDefaults().getChildren().stream().map(DocumentNode::getName).toList();
    }

    /**
     * All fields of the first documents of the sources, as one document.
     */
    static DocumentRoot sample(List<ExportSource> sources) {
        Document merged = new Document();
        for (ExportSource source : sources) {
            // Only the first 100 documents of each source are read, so fields that first appear
            // later are missing from the defaults.
            Iterables.limit(source.documents(), 100).forEach(document -> merge(merged, document));
        }
        // For example, {a:1, b:{x:1}} and then {b:{y:2}, c:3} merge into {a:1, b:{x:1, y:2}, c:3}.
        return DocumentConverter.fromDocument(merged);
    }

    private static void merge(Document into, Document from) {
        from.forEach((name, value) -> {
            if (value instanceof Document) {
                Object old = into.get(name);
                // An existing sub-document is merged into. If the name is absent, or holds a
                // non-document value, compute puts a new empty document there first, so a later
                // sub-document replaces an earlier scalar.
                merge(old instanceof Document ? (Document) old : (Document) into.compute(name, (k, v) -> new Document()), (Document) value);
            } else {
                // The first value seen for a name is kept, and a sub-document already present is
                // never replaced by a scalar.
                into.putIfAbsent(name, value);
            }
        });
    }

    private void validate() {
        String error = null;
        for (Text text : new Text[] {folderText, nameText, databaseText, collectionText, jdbcText}) {
            if (text != null && text.getText().isBlank()) {
                // Any shown text field that is blank or whitespace only blocks the page.
                error = "Fill in every field.";
            }
        }
        if (fields != null) {
            fieldsLabel.setText(csvFields().size() + " fields: " + String.join(", ", csvFields()));
            // An empty CSV field list replaces any other error; otherwise the earlier result
            // stands.
            error = csvFields().isEmpty() ? "Choose the fields to export." : error;
        }
        setErrorMessage(error);
        // The Next and Finish buttons follow this.
        setPageComplete(error == null);
    }

    t3.utils.export.ui.wizard.options.ExportFormat createOptions() {
        // This is the options class of the wizard's options package, built from the format enum
        // and the wizard's scope.
        t3.utils.export.ui.wizard.options.ExportFormat output = new t3.utils.export.ui.wizard.options.ExportFormat(format, wizard.getScope());
        output.invalidCharReplacement = wizard.options.settings.getInvalidCharReplacement();
        // The drop checkbox exists only for SQL and SQL_LIVE_TABLE; for every other format this is
        // false.
        output.dropTables = dropButton != null && dropButton.getSelection();
        if (format == ExportFormat.COLLECTION) {
            output.targetDatabase = databaseText.getText().trim();
            // Null when several collections are copied; the options then derive each target's name
            // from its source.
            output.targetCollection = collectionText == null ? null : collectionText.getText().trim();
            output.copyMode = CopyMode.values()[modeCombo.getSelectionIndex()];
        } else if (format == ExportFormat.SQL_LIVE_TABLE) {
            output.jdbcUrl = jdbcText.getText().trim();
        } else {
            output.folder = Paths.get(folderText.getText().trim());
            // Names are edited only when nameText was shown; otherwise every source keeps its
            // default target name.
            for (ExportSource source : nameText == null ? List.<ExportSource>of() : sources) {
                ExportTargetName target = output.target(source);
                if (format == ExportFormat.BSON_ARCHIVE) {
                    // An archive's file name comes from the primary name; the other file formats
                    // take their name from the secondary name.
                    target.setEditedPrimaryName(nameText.getText().trim());
                } else {
                    target.setEditedSecondaryName(nameText.getText().trim());
                }
            }
            // Only CSV has a field list; the other file formats leave fields null.
            output.fields = fields == null ? null : csvFields();
        }
        return output;
    }
}
