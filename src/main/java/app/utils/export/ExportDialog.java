/*
 * Shows a dialog that chooses how collections are copied into a target database, then submits the
 * copy as a background task. The static paste and duplicate entry points each pick a CopyModeSet;
 * paste uses COPY_INTO_SELF when any source already lives in the target database on the same
 * connection. createDialogArea builds one radio button per offered mode and a target-name field,
 * and every mode change or edit runs validate against the collection names fetched once in the
 * constructor. okPressed turns the chosen mode and name into an export format, submits an
 * ExportTask and stores the returned operation, which open hands back to the caller.
 */
package app.utils.export;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.eldanex.gui.TaskRunner;
import t3.utils.connman.Connection;
import t3.utils.export.source.ExportSource;
import t3.utils.operations.OperationItem;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Copies collections into a database: pasted from the collection clipboard, or a duplicate of one
 * collection. Offers the copy modes of its CopyModeSet and, for one collection, the target name.
 */
public class ExportDialog extends Dialog {
    private final List<ExportSource> sources;
    private final Connection targetConnection;
    private final String targetDatabase;
    private final CopyModeSet modes;
    /**
     * Names of the collections in the target database, read once when the dialog is built;
     * freeName and validate check against this snapshot, not against the live database.
     */
    private final List<String> existing;
    /**
     * Starts as the set's default mode and changes as the radio buttons are picked; okPressed
     * copies it into the export format.
     */
    CopyMode copyMode;
    Text targetCollectionField;
    private Label errorLabel;
    OperationItem operation;

    ExportDialog(Shell shell, List<? extends ExportSource> sources, Connection targetConnection, String targetDatabase, CopyModeSet modes) {
        super(shell);
        this.sources = List.copyOf(sources);
        this.targetConnection = targetConnection;
        this.targetDatabase = targetDatabase;
        this.modes = modes;
        this.copyMode = modes.defaultCopyMode;
        this.existing = targetConnection.getCollectionNames(targetDatabase);
    }

    /**
     * Asks how to paste the collections into the database and starts the copy; null when the
     * user cancels.
     */
    public static OperationItem paste(Shell shell, List<? extends ExportSource> sources, Connection target, String database) {
        // A paste counts as into itself when any source has both the target's database name and
        // its connection id; Objects.equals lets a null connection id match only a null target id.
        boolean self = sources.stream().anyMatch(s -> s.getDatabaseName().equals(database) && Objects.equals(s.getConnectionId(), target.getId()));
        return open(new ExportDialog(shell, sources, target, database, self ? CopyModeSet.COPY_INTO_SELF : CopyModeSet.DEFAULT));
    }

    /**
     * Asks for the name of a copy of the collection in its database and starts the copy.
     */
    public static OperationItem duplicate(Shell shell, ExportSource source) {
        return open(new ExportDialog(shell, List.of(source), source.getConnection(), source.getDatabaseName(), CopyModeSet.DUPLICATE));
    }

    private static OperationItem open(ExportDialog dialog) {
        // Dialog.open returns OK only after okPressed, which sets operation first, so a cancelled
        // or closed dialog yields null.
        return dialog.open() == OK ? dialog.operation : null;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(modes == CopyModeSet.DUPLICATE ? "Duplicate Collection" : "Paste Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.createDefault().columns(2).build());
        Label title = new Label(area, SWT.WRAP);
        title.setText("Copy " + sources.stream().map(ExportSource::toString).collect(Collectors.joining(", ")) + " into " + targetDatabase + ":");
        title.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        for (CopyMode mode : (List<CopyMode>) modes.offeredCopyModes) {
            Button button = new Button(area, SWT.RADIO);
            button.setText(mode.toLongDescription());
            button.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
            button.setSelection(mode == copyMode);
            // The APPEND button gets its listener from AppendRadioListener. Every other mode sets
            // copyMode and handles the name field: CREATE_NEW_TARGET enables it and fills in a
            // free name, while the other modes disable it and put back the first source's name.
            button.addSelectionListener(mode == CopyMode.APPEND ? new AppendRadioListener(this, button) : SelectionListener.widgetSelectedAdapter(e -> {
                if (button.getSelection()) {
                    copyMode = mode;
                    targetCollectionField.setEnabled(mode == CopyMode.CREATE_NEW_TARGET);
                    targetCollectionField.setText(mode == CopyMode.CREATE_NEW_TARGET ? freeName() : sources.get(0).getCollectionName());
                }
            }));
            // This listener is added after the mode listener, so validate sees the newly chosen
            // copyMode, because SWT calls listeners in the order they were added.
            button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> validate()));
        }
        Label targetLabel = new Label(area, SWT.NONE);
        targetLabel.setText("Target collection:");
        targetCollectionField = new Text(area, SWT.BORDER);
        GridData targetData = GridDataBuilder.createBar().hint(250, SWT.DEFAULT).build();
        targetCollectionField.setLayoutData(targetData);
        // The first name follows the default mode the same way the radio listener does: a free
        // name for CREATE_NEW_TARGET, otherwise the first source's own name.
        targetCollectionField.setText(copyMode == CopyMode.CREATE_NEW_TARGET ? freeName() : sources.get(0).getCollectionName());
        targetCollectionField.setEnabled(copyMode != CopyMode.REPLACE_TARGET);
        targetCollectionField.addModifyListener(e -> validate());
        if (sources.size() > 1) {
            // several collections keep their own names: the field follows the mode but is not shown
            targetLabel.dispose();
            targetCollectionField.setVisible(false);
            // With exclude set, the hidden field takes no grid cell, so the layout leaves no empty
            // gap where it would be.
            targetData.exclude = true;
        }
        errorLabel = new Label(area, SWT.WRAP);
        errorLabel.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // getButton returns null until the button bar exists, so validate runs again here to give
        // OK its first enabled state.
        validate();
    }

    /**
     * The source's name with "_copy" and, if that is taken too, the first free number.
     */
    private String freeName() {
        // For example, a source named users, with users_copy and users_copy2 already taken, gives
        // users_copy3; numbering starts at 2, so users_copy1 is never offered.
        String base = sources.get(0).getCollectionName() + "_copy";
        String name = base;
        for (int n = 2; existing.contains(name); n++) {
            name = base + n;
        }
        return name;
    }

    private void validate() {
        // With several sources the name is null, so the empty-name check is skipped, since each
        // collection keeps its own name.
        String name = sources.size() > 1 ? null : targetCollectionField.getText().trim();
        // An empty name is always an error. A name that already exists is an error only in
        // CREATE_NEW_TARGET mode; the other modes accept it.
        String error = name != null && name.isEmpty() ? "Enter the name of the target collection."
                : copyMode == CopyMode.CREATE_NEW_TARGET && existing.contains(name) ? "Collection " + name + " already exists." : "";
        errorLabel.setText(error);
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            // OK is enabled exactly when the error text is empty.
            ok.setEnabled(error.isEmpty());
        }
    }

    @Override
    protected void okPressed() {
        // The scope follows the number of sources: one gives SINGLE_COLLECTION, more give
        // MULTIPLE_COLLECTIONS_FROM_ONE_DATABASE.
        t3.utils.export.ui.wizard.options.ExportFormat output = new t3.utils.export.ui.wizard.options.ExportFormat(ExportFormat.COLLECTION,
                sources.size() == 1 ? ExportScope.SINGLE_COLLECTION : ExportScope.MULTIPLE_COLLECTIONS_FROM_ONE_DATABASE);
        output.targetConnection = targetConnection;
        output.targetDatabase = targetDatabase;
        // With several sources no target name is passed, matching validate, which checks no name
        // in that case.
        output.targetCollection = sources.size() > 1 ? null : targetCollectionField.getText().trim();
        output.copyMode = copyMode;
        DataManager manager = DataManager.getInstance();
        // operation is set before super.okPressed closes the dialog, because open reads it right
        // after.
        operation = TaskRunner.submit(new ExportTask(manager, sources, output, "ExportDialog", manager.getSettings().getName()));
        super.okPressed();
    }
}
