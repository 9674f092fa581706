/*
 * Edits the schema validation settings of one collection. Selecting the menu item reads the
 * collection's creation options through listCollections and opens the Editor dialog with them. The
 * dialog shows the validator as indented JSON and the level and action in read-only combos. OK
 * sends all three in one collMod command, and the dialog closes only if that command succeeds.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.MongoException;
import com.mongodb.client.MongoDatabase;

import t3.utils.gui.dialogs.ErrorDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Add / Edit Validator...: shows the selected collection's validator, validation level and
 * action, and saves them with collMod.
 */
class ValidatorListener extends SelectionAdapter {

    /**
     * Gives access to the application window, which holds the collection selection, and to the
     * title used by the error dialogs.
     */
    final CollectionMenuBuilder builder;

    ValidatorListener(CollectionMenuBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Only the first selected collection is edited, so the selection must hold at least one.
        ConnectionNode.Collection collection = builder.appWindow.getCollectionActions().selected().get(0);
        MongoDatabase database = collection.owner().getConnection().getClient().getDatabase(collection.database().name());
        try {
            // Lists every collection of the database and picks the one whose "name" matches. A
            // missing entry or missing "options" gives an empty Document, so the editor opens with
            // an empty validator and the first combo entries.
            Document options = database.listCollections().into(new ArrayList<>()).stream()
                    .filter(info -> collection.name().equals(info.getString("name"))).findFirst()
                    .map(info -> info.get("options", Document.class)).orElseGet(Document::new);
            new Editor(MainWindow.getShell(), builder.title, database, collection.name(), options).open();
        } catch (MongoException ex) {
            // Only failures of the listing are caught here; failures while saving are handled in
            // okPressed.
            ErrorDialog.show(MainWindow.getShell(), builder.title, ex);
        }
    }

    /** The validator as JSON, the level and the action; OK saves them. */
    static final class Editor extends Dialog {

        // Arrays.asList, whose indexOf takes the null of an unset option
        static final List<String> LEVELS = Arrays.asList("strict", "moderate", "off");
        /**
         * The first entry is what the combo shows when the option is unset.
         */
        static final List<String> ACTIONS = Arrays.asList("error", "warn");

        private final String title;
        private final MongoDatabase database;
        private final String collection;
        private final Document options;
        /**
         * The widgets are created in createDialogArea and read back in okPressed.
         */
        Text validatorText;
        Combo levelCombo;
        Combo actionCombo;

        Editor(Shell shell, String title, MongoDatabase database, String collection, Document options) {
            super(shell);
            this.title = title;
            this.database = database;
            this.collection = collection;
            this.options = options;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Validator of " + database.getName() + "." + collection);
        }

        @Override
        protected boolean isResizable() {
            return true;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(GridLayoutBuilder.createDefault().columns(2).build());
            new Label(area, SWT.NONE).setText("Validator (a query document):");
            validatorText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
            // The text spans both columns of the two-column grid, above the label and combo pairs.
            validatorText.setLayoutData(GridDataBuilder.createFill().span(2, 1).hint(450, 200).build());
            Document validator = options.get("validator", Document.class);
            validatorText.setText(validator == null ? "" : validator.toJson(JsonWriterSettings.builder().indent(true).build()));
            // An unset option reads as null, which combo maps to index 0, so "strict" is shown.
            levelCombo = combo(area, "Validation level:", LEVELS, options.getString("validationLevel"));
            actionCombo = combo(area, "Validation action:", ACTIONS, options.getString("validationAction"));
            return area;
        }

        private static Combo combo(Composite area, String label, List<String> values, String value) {
            new Label(area, SWT.NONE).setText(label);
            Combo combo = new Combo(area, SWT.READ_ONLY);
            values.forEach(combo::add);
            // indexOf gives -1 for null or an unknown value, and Math.max turns that into 0. For
            // example, "warn" selects 1 and null selects 0 ("error").
            combo.select(Math.max(0, values.indexOf(value)));
            return combo;
        }

        @Override
        protected void okPressed() {
            try {
                // Trimming makes whitespace-only text count as empty.
                String text = validatorText.getText().trim();
                // Empty text sends an empty validator document. Text that is not JSON makes
                // Document.parse throw before any command is sent.
                database.runCommand(new Document("collMod", collection)
                        .append("validator", text.isEmpty() ? new Document() : Document.parse(text))
                        .append("validationLevel", levelCombo.getText()).append("validationAction", actionCombo.getText()));
                // Reached only after runCommand returned, so a failed save keeps the dialog open.
                super.okPressed();
            } catch (RuntimeException e) {
                // Catches parse errors as well as server errors and leaves the user's edits in
                // place.
                ErrorDialog.show(getShell(), title, e);
            }
        }
    }
}
