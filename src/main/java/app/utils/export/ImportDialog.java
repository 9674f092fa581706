/*
 * Shows a dialog that picks a JSON file, a target collection and a DuplicateHandling policy, then
 * submits the import as a background task. validate runs on every edit of the file or collection
 * field, and once more after the button bar exists. It enables OK only when the path names an
 * existing regular file and the collection name is not blank. okPressed reads the same fields,
 * builds the import task for that collection of the dialog's database, and stores the returned
 * operation, which open returns when the user confirms.
 */
package app.utils.export;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.TaskRunner;
import t3.utils.connman.Connection;
import t3.utils.operations.OperationItem;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Imports a JSON file into a collection: the file, the collection, and what to do with documents
 * whose _id is there already.
 */
public class ImportDialog extends Dialog {
    private final Connection connection;
    private final String database;
    private final String collection;
    Text fileField;
    Text collectionField;
    Combo handlingCombo;
    OperationItem operation;

    ImportDialog(Shell shell, Connection connection, String database, String collection) {
        super(shell);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    /**
     * Asks for the file and starts the import into the collection (which the user may rename);
     * null when the user cancels.
     */
    public static OperationItem open(Shell shell, Connection connection, String database, String collection) {
        ImportDialog dialog = new ImportDialog(shell, connection, database, collection);
        // okPressed sets operation before the dialog closes with OK; a cancel returns null.
        return dialog.open() == OK ? dialog.operation : null;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Import Data into " + database);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.createDefault().columns(3).build());
        new Label(area, SWT.NONE).setText("JSON file:");
        fileField = new Text(area, SWT.BORDER);
        fileField.setLayoutData(GridDataBuilder.createBar().hint(300, SWT.DEFAULT).build());
        fileField.addModifyListener(e -> validate());
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setFilterExtensions(new String[] {"*.json", "*"});
            String file = dialog.open();
            if (file != null) {
                // setText fires the field's modify listener, so picking a file re-runs validate.
                fileField.setText(file);
            }
        }));
        new Label(area, SWT.NONE).setText("Collection:");
        collectionField = new Text(area, SWT.BORDER);
        // A null collection leaves the field empty, which keeps OK disabled until the user types a
        // name.
        collectionField.setText(collection == null ? "" : collection);
        collectionField.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        collectionField.addModifyListener(e -> validate());
        new Label(area, SWT.NONE).setText("If _id exists:");
        handlingCombo = new Combo(area, SWT.READ_ONLY);
        // Items are added in DuplicateHandling.values() order, so okPressed can map the combo
        // index back to its constant; index 0 is the default.
        for (DuplicateHandling handling : DuplicateHandling.values()) {
            handlingCombo.add(handling.toString());
        }
        handlingCombo.select(0);
        handlingCombo.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // getButton returns null before the button bar is built, so validate runs again here to
        // set OK's first state.
        validate();
    }

    private void validate() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            // The file path is trimmed, but the collection name is only checked for being blank;
            // okPressed trims both before use.
            ok.setEnabled(Files.isRegularFile(Paths.get(fileField.getText().trim())) && !collectionField.getText().isBlank());
        }
    }

    @Override
    protected void okPressed() {
        FileSource source = FileSource.fromString(fileField.getText().trim());
        operation = TaskRunner.submit(source.importInto(connection.getClient().getDatabase(database).getCollection(collectionField.getText().trim()),
                DuplicateHandling.values()[handlingCombo.getSelectionIndex()]));
        super.okPressed();
    }
}
