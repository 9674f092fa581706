/*
 * Builds the dialog that gathers a new MongoDB collection's name and options, checks them, and
 * turns them into driver create options. createDialogArea builds the widgets and populateFields
 * fills them. Tabs and option groups are created only when the server version supports them, so
 * many widget fields can stay null. On Create, okPressed runs validateInput, which copies widget
 * values into plain fields; the getters and toCreateOptions read those fields and the collation
 * picker, so their results mean something only after a successful OK. The static open method
 * chains these steps, creates the collection through the driver, and selects the new node in the
 * main window's tree.
 */
package t3.eldanex.gui.collection;

import com.google.common.base.Strings;
import com.mongodb.client.model.ClusteredIndexOptions;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.ValidationAction;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.model.ValidationOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.ConnectionNode;
import app.eldanex.gui.MainWindow;
import app.eldanex.gui.NamespacePane;
import app.eldanex.gui.ObjectKind;
import app.eldanex.gui.CollationPicker;
import t3.utils.CollationConverter;
import t3.utils.CollectionNameCheck;
import t3.utils.PlatformUtil;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.widgets.TabPanel;
import t3.utils.swt.ControlFactory;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.LabeledCombo;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.TitledDialog;
import t3.utils.db.DatabaseChecks;
import t3.utils.editor.EditorMode;
import t3.utils.editor.controls.CodeEditor;
import t3.utils.parsing.JsonParseException;
import t3.utils.bson.DocumentConverter;

/**
 * Dialog to add new MongoDB collection.
 */
public class AddCollectionDialog extends TitledDialog {

    /**
     * Holds the Options, Storage Engine and Validator tabs, plus Collation when supported; a
     * validation error switches it back to the tab that holds the bad field.
     */
    protected TabPanel tabs;
    protected final Connection connection;
    protected final String database;
    /**
     * Starts empty, and the namespace pane is created with it. populateFields writes it into the
     * name field, and validateInput copies the field back into it.
     */
    protected String collectionName = "";
    /**
     * validateInput sets this only when the validator editor exists, so it stays null on servers
     * or databases without validation. When it is non-null, populateFields reloads the editor and
     * both combos from it.
     */
    protected CollectionOptions collectionOptions = null;

    private Label storageEngineHint = null;
    /**
     * These fields hold the results of the last validateInput run, and toCreateOptions reads them.
     * maxDocuments at 0 means no document limit there, and storageEngineText stays null when no
     * storage engine editor was built.
     */
    private boolean capped = false;
    private long maxCappedSize = 0;
    private long maxDocuments = 0;
    private String storageEngineText = null;

    private Button cappedButton;
    private Text cappedSizeField;
    private Text maxDocumentsField;
    private Composite optionsPage;
    private Composite storageEnginePage;
    private Composite validatorPage;
    private Text collectionNameField;
    protected Label validationHint = null;

    private CodeEditor validatorEditor;
    protected NamespacePane namespacePane;
    private CodeEditor storageEngineEditor;
    private Combo validationLevelCombo;
    private Combo validationActionCombo;
    protected Button createButton;
    private CollationPicker collationPicker;

    /**
     * Filled by validateInput only while the time series radio is selected, and also writable
     * through the public setters. An expireAfterSeconds of 0 adds no expiry in toCreateOptions.
     */
    private TimeSeriesOptions timeSeriesOptions;
    private LabeledCombo granularityCombo;
    private Text timeFieldText;
    private Text metaFieldText;
    private Text expireSecondsText;
    private Button timeSeriesButton;
    private long expireAfterSeconds;
    private boolean timeSeriesSelected;


    // Clustered Index Option
    private Button defaultCollectionButton;
    /**
     * clusteredIndexName stays null until a validation run finds the clustered radio selected and
     * the name field filled; getClusteredIndexOptions names the index only when it is non-null.
     */
    private Button clusteredButton;
    private Text clusteredIndexNameText;
    private String clusteredIndexName;
    private boolean clusteredSelected;

    /**
     * Constructs a new dialog.
     *
     * @param parent ancestor shell
     * @param connection MongoDB connection
     * @param database MongoDB database
     */
    public AddCollectionDialog(Shell parent, Connection connection, String database) {
        super(parent);
        this.connection = connection;
        this.database = database;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Add New Collection");
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);
        control.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        return control;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Button id 13 is this Validate JSON button, and buttonPressed and updateValidateButton
        // find it by that id. It starts hidden and is shown only while the storage engine or
        // validator tab is selected.
        createButton(parent, 13, "Validate JSON", false).setVisible(false);
        addSpacerButton(parent);
        createButton(parent, IDialogConstants.OK_ID, "Create", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Kept so the name field's modify listener can toggle Create. JFace builds the button bar
        // right after the dialog area, so this field is set before any user edit reaches that
        // listener.
        createButton = getButton(IDialogConstants.OK_ID);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = createDialogBody(parent);

        createNameSection(dialogArea);

        tabs = new TabPanel(dialogArea, true);
        tabs.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // Each tab change calls updateValidateButton, which keeps the hidden Validate JSON button
        // in step with the selected page.
        tabs.addSelectionListener(new TabSelectionListener(this));

        optionsPage = createOptionsPage(tabs);
        tabs.addTab("Options", optionsPage);

        storageEnginePage = createStorageEnginePage(tabs);
        tabs.addTab("Storage Engine", storageEnginePage);

        validatorPage = createValidatorSection(tabs);
        tabs.addTab("Validator", validatorPage);

        // The Collation tab exists only on connections that support collation from 3.4. Otherwise
        // collationPicker stays null and getCollation answers empty.
        if (connection.supportsCollation(ServerVersion.of(3, 4))) {
            collationPicker = new CollationPicker(tabs, SWT.NONE);
            tabs.addTab("Collation", collationPicker);
        }

        // Create is enabled only while the name has text; CollectionNameCheck checks the real
        // naming rules later, in validateInput.
        collectionNameField.addModifyListener(event -> {
            createButton.setEnabled(!Strings.isNullOrEmpty(collectionNameField.getText()));
        });
        LayoutHelper.bindFocus(collectionNameField, collectionNameField::setFocus);

        return dialogArea;
    }

    private Composite createDialogBody(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        // Both platforms share the 600 by 525 size hint, but on Linux the minimum height is 585
        // instead of 525.
        dialogArea.setLayoutData(GridDataBuilder.createFill()
                .hint(600, 525)
                .minimumSize(600, PlatformUtil.isLinux() ? 585 : 525)
                .grab(true, true)
                .build());
        dialogArea.setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false).spacing(10, 10).margins(10, 10).build());
        // The namespace pane is created before the name section and the tabs, so it sits at the
        // top of the one-column layout.
        createNamespacePane(dialogArea);


        LayoutHelper.applyDialogMargins(dialogArea);
        return dialogArea;
    }

    protected void createNamespacePane(Composite parent) {
        namespacePane = NamespacePane.create(parent, connection, database, collectionName, ObjectKind.COLLECTION,
            Optional.empty());
    }

    protected void createNameSection(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        panel.setLayout(GridLayoutBuilder.create().columns(2).build());

        new Label(panel, SWT.NONE).setText("Collection Name:");

        collectionNameField = ControlFactory.TEXT.create(panel);
        collectionNameField.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        // Pressing Return in the name field cancels the default traversal (doit = false) and calls
        // okPressed directly, so it runs the same validation as the Create button.
        collectionNameField.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
                okPressed();
            }
        });
    }

    private Composite createOptionsPage(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.createDefault().margins(10, 10).columns(2).build());

        // All option radios share this panel, so SWT keeps them mutually exclusive. The default
        // radio starts selected and needs no listener of its own, because SWT also sends a
        // selection event to the radio that loses the selection.
        defaultCollectionButton = new Button(panel, SWT.RADIO);
        defaultCollectionButton.setText("Create default collection");
        defaultCollectionButton.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
        defaultCollectionButton.setSelection(true);

        cappedButton = new Button(panel, SWT.RADIO);
        cappedButton.setText("Create capped collection");
        cappedButton.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
        Composite group = new Composite(panel, SWT.NONE);
        group.setLayoutData(GridDataBuilder.createFill().grab(true, false).span(2, 1).build());
        group.setLayout(GridLayoutBuilder.createDefault().margins(20, 5).columns(2).build());
        new Label(group, SWT.NONE).setText("Maximum size in bytes:");
        cappedSizeField = ControlFactory.TEXT.create(group);
        cappedSizeField.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        // The capped fields start disabled because the capped radio is not selected;
        // CappedToggleListener syncs them again on each change.
        cappedSizeField.setEnabled(cappedButton.getSelection());
        new Label(group, SWT.NONE).setText("Maximum number of documents:");
        maxDocumentsField = ControlFactory.TEXT.create(group);
        maxDocumentsField.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        maxDocumentsField.setEnabled(cappedButton.getSelection());
        cappedButton.addSelectionListener(new CappedToggleListener(this));

        // Time series options are offered only from server 5.0.6. Without them, timeSeriesButton
        // and its fields stay null, and every later use checks for that.
        if (connection.supportsVersion(ServerVersion.of(5, 0, 6))) {
            timeSeriesButton = new Button(panel, SWT.RADIO);
            timeSeriesButton.setText("Create Time Series collection");
            timeSeriesButton.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
            group = new Composite(panel, SWT.NONE);
            group.setLayoutData(GridDataBuilder.createFill().grab(true, false).span(2, 1).build());
            group.setLayout(GridLayoutBuilder.createDefault().margins(20, 5).columns(2).build());
            new Label(group, SWT.NONE).setText("Time Field:");
            timeFieldText = ControlFactory.TEXT.create(group);
            timeFieldText.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            timeFieldText.setEnabled(timeSeriesButton.getSelection());
            new Label(group, SWT.NONE).setText("Meta Field:");
            metaFieldText = ControlFactory.TEXT.create(group);
            metaFieldText.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            metaFieldText.setEnabled(timeSeriesButton.getSelection());
            metaFieldText.setMessage("Optional");
            new Label(group, SWT.NONE).setText("Granularity:");
            // The combo shows the granularity names in lowercase, with "seconds" as the default.
            // validateInput upper-cases the chosen text for TimeSeriesGranularity.valueOf, so each
            // entry must stay the name of one of its constants.
            List<String> values = new ArrayList<>();
            List<TimeSeriesGranularity> sg = Arrays.asList(TimeSeriesGranularity.SECONDS, TimeSeriesGranularity.MINUTES, TimeSeriesGranularity.HOURS);
            for (final TimeSeriesGranularity g : sg) {
                values.add(g.toString().toLowerCase());
            }
            granularityCombo = new LabeledCombo(group, values, "seconds", (Function<String, String>) String::toString);
            granularityCombo.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            granularityCombo.setEnabled(timeSeriesButton.getSelection());
            new Label(group, SWT.NONE).setText("Expire After Seconds:");
            expireSecondsText = ControlFactory.TEXT.create(group);
            expireSecondsText.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            expireSecondsText.setEnabled(timeSeriesButton.getSelection());
            expireSecondsText.setMessage("Optional");
            timeSeriesButton.addSelectionListener(new TimeSeriesToggleListener(this));
        }

        // Clustered collections need server 5.3. The group has three columns so the info text sits
        // beside the index name field.
        if (connection.supportsVersion(ServerVersion.of(5, 3))) {
            clusteredButton = new Button(panel, SWT.RADIO);
            clusteredButton.setText("Create clustered collection");
            clusteredButton.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
            clusteredButton.addSelectionListener(new ClusteredToggleListener(this));
            group = new Composite(panel, SWT.NONE);
            group.setLayoutData(GridDataBuilder.createFill().grab(true, false).span(2, 1).build());
            group.setLayout(GridLayoutBuilder.createDefault().margins(20, 5).columns(3).build());
            new Label(group, SWT.NONE).setText("Index Name:");
            clusteredIndexNameText = ControlFactory.TEXT.create(group);
            clusteredIndexNameText.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            clusteredIndexNameText.setMessage("Optional");
            clusteredIndexNameText.setEnabled(clusteredButton.getSelection());
            LayoutHelper.addInfoText(group, "A clustered collection is created with a clustered index. This clustered "
                + "index is always created on _id field.\n\n" +
                "Clustered collection stores the index and the documents together in _id value order. This requires one "
                + "write for inserts, updates, and deletes, and one read for queries.\n\n" +
                "Clustered collections have a lower storage size, which improves performance for queries and bulk inserts.", 400);
        }

        return panel;
    }

    /**
     * The three radio listeners call this after a selection change. A group is skipped when its
     * radio was never created, and each field's enabled state mirrors its own radio. isEmptyField
     * and isFilledField ignore disabled fields, so this also decides which fields validateInput
     * reads.
     */
    final void refreshOptionEnablement() {
        if (timeSeriesButton != null) {
            timeFieldText.setEnabled(timeSeriesButton.getSelection());
            metaFieldText.setEnabled(timeSeriesButton.getSelection());
            granularityCombo.setEnabled(timeSeriesButton.getSelection());
            expireSecondsText.setEnabled(timeSeriesButton.getSelection());
        }
        if (cappedButton != null) {
            cappedSizeField.setEnabled(cappedButton.getSelection());
            maxDocumentsField.setEnabled(cappedButton.getSelection());
        }
        if (clusteredButton != null) clusteredIndexNameText.setEnabled(clusteredButton.getSelection());
    }

    private Composite createStorageEnginePage(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.createDefault().margins(10, 10).columns(1).build());
        // The JSON editor exists only from server 3.0. Otherwise the page holds a centred hint
        // whose text populateFields sets, storageEngineEditor stays null, and storageEngineText is
        // never filled.
        if (connection.supportsVersion(ServerVersion.of(3, 0))) {
            storageEngineHint = new Label(panel, SWT.WRAP);
            storageEngineHint.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
            storageEngineEditor = new CodeEditor(panel,
                PlatformUtil.isMac() ? SWT.NONE : SWT.BORDER,
                EditorMode.JAVA_JSON,
                1030);
            storageEngineEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
            // "{\n}" parses to an empty document, which toCreateOptions leaves out, so an
            // untouched editor adds no storage engine options.
            storageEngineEditor.setText("{\n}");
        }
        else {
            storageEngineHint = new Label(panel, SWT.WRAP);
            storageEngineHint.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.CENTER).grab(true, true).build());
            storageEngineHint.setAlignment(SWT.CENTER);
        }
        return panel;
    }

    protected Composite createValidatorPage(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.createDefault().columns(1).build());

        Composite options = new Composite(panel, SWT.NONE);
        options.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        options.setLayout(GridLayoutBuilder.createDefault().columns(4).build());
        new Label(options, SWT.NONE).setText("Validation Level:");
        validationLevelCombo = ControlFactory.COMBO.create(options);
        validationLevelCombo.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        // Index 1 of VALIDATION_LEVELS and index 0 of VALIDATION_ACTIONS are preselected;
        // populateFields may replace both from collectionOptions.
        validationLevelCombo.setItems(DocumentNode.VALIDATION_LEVELS);
        validationLevelCombo.select(1); // default level
        new Label(options, SWT.NONE).setText("Validation Action:");
        validationActionCombo = ControlFactory.COMBO.create(options);
        validationActionCombo.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());
        validationActionCombo.setItems(DocumentNode.VALIDATION_ACTIONS);
        validationActionCombo.select(0); // default action

        validationHint = new Label(panel, SWT.WRAP);
        validationHint.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());

        validatorEditor = new CodeEditor(panel,
            PlatformUtil.isMac() ? SWT.NONE : SWT.BORDER,
            EditorMode.JAVA_JSON,
            1030);
        validatorEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        validatorEditor.setText("{\n}");

        return panel;
    }

    /**
     * Builds the full validator page only when the server is 3.2 or later and DatabaseChecks
     * allows validation for this database. Otherwise the tab holds only the hint label,
     * validatorEditor stays null and no CollectionOptions is created. validationHint is set in
     * both branches, and populateFields relies on that.
     */
    protected Composite createValidatorSection(Composite parent) {
        Composite panel;
        if (connection.supportsVersion(ServerVersion.of(3, 2))
            && DatabaseChecks.isValidationAllowed(database)) {
            panel = createValidatorPage(parent);
        }
        else {
            panel = new Composite(parent, SWT.NONE);
            validationHint = new Label(panel, SWT.WRAP);
            validationHint.setAlignment(SWT.CENTER);
            validationHint.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.CENTER).grab(true, true).build());
        }
        // Replaces the layout that createValidatorPage set, adding 10-pixel margins in either
        // branch.
        panel.setLayout(GridLayoutBuilder.createDefault().margins(10, 10).columns(1).build());
        return panel;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // For Validate JSON, only the editor on the selected tab is parsed. Success shows an info
        // message, and a failure is reported by the parse method itself. JFace's base
        // buttonPressed acts only on OK and Cancel, so the call below adds nothing for this id.
        if (buttonId == 13) {
            if (tabs.getSelection().getControl() == storageEnginePage && storageEngineEditor != null) {
                if (parseStorageEngineOptions() != null) {
                    Dialogs.showInfo(getShell(), "JSON Validation", "Storage engine configuration " +
                        "contains valid JSON");
                }
            }
            if (tabs.getSelection().getControl() == validatorPage && validatorEditor != null) {
                if (parseValidatorOptions() != null) {
                    Dialogs.showInfo(getShell(), "JSON Validation", "Validator document contains valid JSON");
                }
            }
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void populateFields() {
        // Points the namespace pane at this connection and database before the other fields are
        // filled.
        namespacePane.refresh(connection, 25);
        namespacePane.expandTo(database, 25);
        namespacePane.layout(true, true);
        if (validationHint != null) {
            validationHint.setText("Enter the validator document for this collection:");
        }
        if (validatorEditor != null) {
            if (collectionOptions != null && collectionOptions.validator != null) {
                // An existing validator is shown as indented JSON; without one, the editor is
                // reset to an empty document.
                validatorEditor.getDocument().set(collectionOptions.validator.toJson(JsonWriterSettings.builder().indent(true).build()));
            }
            else {
                validatorEditor.setText("{\n}");
            }
        }
        if (validationLevelCombo != null) {
            if (collectionOptions != null) {
                // The saved level is applied only when it equals one of VALIDATION_LEVELS, so an
                // unknown value keeps the default selection; the action loop below works the same
                // way.
                for (int n = 0; n < DocumentNode.VALIDATION_LEVELS.length; n++) {
                    if (DocumentNode.VALIDATION_LEVELS[n].equals(collectionOptions.validationLevel)) {
                        validationLevelCombo.setText(collectionOptions.validationLevel);
                    }
                }
            }
        }
        if (validationActionCombo != null) {
            if (collectionOptions != null) {
                for (int n = 0; n < DocumentNode.VALIDATION_ACTIONS.length; n++) {
                    if (DocumentNode.VALIDATION_ACTIONS[n].equals(collectionOptions.validationAction)) {
                        validationActionCombo.setText(collectionOptions.validationAction);
                    }
                }
            }
        }
        if (storageEngineHint != null) {
            if (connection.supportsVersion(ServerVersion.of(3, 0))) {
                storageEngineHint.setText("Enter the configuration to the storage engine:");
            }
            else {
                storageEngineHint.setText("Store engine support is available as of MongoDB 3.0");
            }
        }
        // These messages replace the prompt set above when the server is older than 3.2 or
        // DatabaseChecks rejects the database. Those are the same cases in which
        // createValidatorSection built only the hint.
        if (!connection.supportsVersion(ServerVersion.of(3, 2))) {
            validationHint.setText("Validation support is available as of MongoDB 3.2");
        }
        else if (!DatabaseChecks.isValidationAllowed(database)) {
            validationHint.setText("Validation is not available for databases admin, local, config.");
        }
        // Writes the stored name back into the field; on first display it is the empty initial
        // value.
        collectionNameField.setText(collectionName);
    }

    @Override
    protected void okPressed() {
        // A failed check leaves the dialog open, because validateInput has already shown a message
        // and usually focused the offending field.
        if (!validateInput()) {
            return;
        }
        super.okPressed();
    }

    /**
     * A disabled field counts as neither empty nor filled, so fields of unselected options never
     * block or feed validation. For example, with capped selected and the document limit left
     * blank, isEmptyField is true and isFilledField is false.
     */
    private boolean isEmptyField(Text field) {
        return !LayoutHelper.isDisabled(field) && StringUtils.isBlank(field.getText());
    }

    private boolean isFilledField(Text field) {
        return !LayoutHelper.isDisabled(field) && !StringUtils.isBlank(field.getText());
    }

    /**
     * Runs the checks in a fixed order: capped limits, storage engine JSON, name syntax, name
     * conflict, validator JSON, time series, then clustered. It stops at the first problem with a
     * message, usually switching to the field's tab. Each step stores its values in fields as soon
     * as it passes, before later steps run.
     */
    protected boolean validateInput() {
        if (cappedButton != null) {
            capped = cappedButton.getSelection();
        }
        if (capped) {

            // A size is required for a capped collection, while the document limit below is
            // optional.
            if (isEmptyField(cappedSizeField)) {
                Dialogs.showInfo(getShell(), "Maximum Size", "Please enter a valid size in order to create " +
                    "capped collection.");
                tabs.showTab(optionsPage);
                cappedSizeField.setFocus();
                return false;
            }

            try {
                maxCappedSize = Long.parseLong(cappedSizeField.getText());
                // Long.parseLong throws NumberFormatException above 9223372036854775807, and the
                // catch below handles that, so only values under 1 need this branch; for example
                // "0" or "-5".
                if (maxCappedSize < 1) {
                    Dialogs.showInfo(getShell(), "Maximum Size", "Please enter a valid size. Valid range is 0 < " +
                        "size \u2264 9223372036854775807.");
                    tabs.showTab(optionsPage);
                    cappedSizeField.setFocus();
                    return false;
                }
            } catch (NumberFormatException e) {
                Dialogs.showInfo(getShell(), "Maximum Size", "Please enter a valid size.");
                tabs.showTab(optionsPage);
                cappedSizeField.setFocus();
                return false;
            }

            try {
                // A blank limit leaves maxDocuments as it is. The upper check rejects 2147483648
                // and above: 2147483647 passes and 2147483648 fails.
                if (isFilledField(maxDocumentsField)) {
                    maxDocuments = Long.parseLong(maxDocumentsField.getText());
                    if (maxDocuments < 1 || maxDocuments >= (long) Integer.MAX_VALUE + 1) {
                        Dialogs.showInfo(getShell(), "Maximum Number Of Documents", "Please enter a valid " +
                            "maximum number of documents. Valid range is 0 < number < 2147483648.");
                        tabs.showTab(optionsPage);
                        maxDocumentsField.setFocus();
                        return false;
                    }
                }
            }
            catch (NumberFormatException e) {
                Dialogs.showInfo(getShell(), "Maximum Number Of Documents", "Please enter a valid " +
                    "maximum number of documents. Valid range is 0 < number < 2147483648.");
                tabs.showTab(optionsPage);
                maxDocumentsField.setFocus();
                return false;
            }
        }

        // The storage engine JSON is parsed here only to reject bad input. The raw text is stored,
        // and toCreateOptions parses it again.
        if (storageEngineEditor != null) {
            if (parseStorageEngineOptions() == null) {
                return false;
            }
            storageEngineText = storageEngineEditor.getText();
        }

        collectionName = collectionNameField.getText();
        // Only the first syntax issue is shown. The conflict check then looks the name up through
        // this connection and database.
        List<String> syntaxIssues = CollectionNameCheck.validateName(collectionName);
        if (!syntaxIssues.isEmpty()) {
            Dialogs.showInfo(getShell(), "Add Collection", syntaxIssues.get(0));
            return false;
        }

        Optional<String> nameConflict = CollectionNameCheck.findNameConflict(connection, database, collectionName);
        if (nameConflict.isPresent()) {
            Dialogs.showInfo(getShell(), "Add Collection", nameConflict.get());
            return false;
        }

        if (validatorEditor != null) {
            DocumentRoot root = parseValidatorOptions();
            if (root == null) {
                return false;
            }
            // Each run builds a new CollectionOptions that holds the validator parsed from the
            // editor and passed through CollationConverter.convert, plus the combo texts as shown.
            collectionOptions = new CollectionOptions();
            collectionOptions.validator = CollationConverter.convert(DocumentConverter.toDocument(root));
            collectionOptions.validationLevel = validationLevelCombo.getText();
            collectionOptions.validationAction = validationActionCombo.getText();
        }

        if (timeSeriesButton != null) {
            timeSeriesSelected = timeSeriesButton.getSelection();
            if (timeSeriesSelected) {
                if (isEmptyField(timeFieldText)) {
                    Dialogs.showInfo(getShell(), "Time Field", "Please enter a valid time field in order to create " +
                        "time series collection.");
                    tabs.showTab(optionsPage);
                    timeFieldText.setFocus();
                    return false;
                }
                // The time field is required, while the meta field and granularity are optional.
                // The granularity text is upper-cased to the enum constant name, for example
                // "minutes" becomes MINUTES.
                final TimeSeriesOptions tso = new TimeSeriesOptions(timeFieldText.getText());
                if (metaFieldText != null && isFilledField(metaFieldText)) {
                    tso.metaField(metaFieldText.getText());
                }
                if (granularityCombo != null) {
                    tso.granularity(TimeSeriesGranularity.valueOf(((String) granularityCombo.getSelection()).toUpperCase()));
                }
                timeSeriesOptions = tso;
                // 0 is accepted here, but toCreateOptions sets an expiry only above 0, so 0 and a
                // blank field both mean no expiry. Negative numbers get the message below, and
                // text that is not a number falls to the catch.
                if(expireSecondsText != null && isFilledField(expireSecondsText)) {
                    try {
                        long seconds = Long.parseLong(expireSecondsText.getText());
                        if (seconds < 0) {
                            Dialogs.showInfo(getShell(), "Expire After Seconds", "Please enter a valid " +
                                "Expire After Seconds. Must be >=0. ");
                            tabs.showTab(optionsPage);
                            expireSecondsText.setFocus();
                            return false;
                        }
                        expireAfterSeconds = seconds;
                    } catch (NumberFormatException e) {
                        Dialogs.showInfo(getShell(), "Expire After Seconds", "Please enter a valid " +
                            "Expire After Seconds. Valid range is 0 < number < 2147483648.");
                        tabs.showTab(optionsPage);
                        expireSecondsText.setFocus();
                        return false;
                    }
                }
            }
        }

        if (clusteredButton != null) {
            clusteredSelected = clusteredButton.getSelection();
            // The index name is taken only when the clustered radio is selected and the field has
            // text.
            if (clusteredSelected && isFilledField(clusteredIndexNameText)) {
                clusteredIndexName = clusteredIndexNameText.getText();
            }
        }

        return true;
    }

    /**
     * Returns null after showing the parser's message with its line and column and placing a
     * zero-width cursor at the error offset on the validator tab. Callers treat null as failure.
     */
    private DocumentRoot parseValidatorOptions() {
        try {
            return new ShellJsonParser().parseDocumentSimple(validatorEditor.getText(), false);
        }
        catch (JsonParseException ex) {
            Dialogs.showInfo(getShell(), "JSON Validation", "Validator contains invalid JSON:\n\n" + ex.getMessage() +
                " at line " + ex.getLine() + ", col " + ex.getColumn());
            showValidatorError(ex.getOffset(), ex.getOffset());
            return null;
        }
    }

    /**
     * Returns quietly when no button with id 13 exists yet. Otherwise the button is visible only
     * for the storage engine and validator pages.
     */
    protected void updateValidateButton() {
        Button button = getButton(13);
        if (button == null) {
            return;
        }

        Control control = tabs.getSelection().getControl();
        button.setVisible(control != null && (control == storageEnginePage || control ==validatorPage));
    }

    /**
     * Works like parseValidatorOptions but for the storage engine editor, and is called only when
     * that editor exists.
     */
    private DocumentRoot parseStorageEngineOptions() {
        try {
            return new ShellJsonParser().parseDocumentSimple(storageEngineEditor.getText(), false);
        }
        catch (JsonParseException ex) {
            Dialogs.showInfo(getShell(), "JSON Validation",
                "Storage engine configuration contains invalid JSON:\n\n" + ex.getMessage() +
                    " at line " + ex.getLine() + ", col " + ex.getColumn());
            tabs.showTab(storageEnginePage);
            storageEngineEditor.setCursor(ex.getOffset(), ex.getOffset());
            storageEngineEditor.setFocus();
            return null;
        }
    }

    /**
     * Switches to the validator tab, selects the range from to to in the editor, and focuses it.
     */
    protected void showValidatorError(int from, int to) {
        tabs.showTab(validatorPage);
        validatorEditor.setCursor(from, to);
        validatorEditor.setFocus();
    }

    /**
     * Returns if this must be a capped collection.
     *
     * @return capped status
     */
    public boolean isCapped() {
        return capped;
    }

    /**
     * @return maximum collection size in case of capped collection
     */
    public long getCappedSize() {
        return maxCappedSize;
    }

    /**
     * @return maximum number of documents in case of capped collection
     */
    public long getMaxDocuments() {
        return maxDocuments;
    }

    /**
     * @return storage engine configuration
     */
    public String getStorageEngineConfig() {
        return storageEngineText;
    }

    /**
     * @return validator options
     */
    public CollectionOptions getValidatorOptions() {
        return collectionOptions;
    }

    /**
     * @return collection name
     */
    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Answers empty when the Collation tab was not created; otherwise it passes on the picker's
     * Optional, whose content toCreateOptions casts to the driver's Collation.
     */
    public Optional getCollation() {
        if (collationPicker == null) {
            return Optional.empty();
        }

        return collationPicker.getCollation();
    }

    /**
     * Returns null unless the last validation found the clustered radio selected. Otherwise it
     * builds a unique clustered index keyed on {_id: 1}, named only when a name was entered.
     */
    public ClusteredIndexOptions getClusteredIndexOptions() {
        if(!clusteredSelected) return null;
        ClusteredIndexOptions co = new ClusteredIndexOptions(new BsonDocument("_id", new BsonInt32(1)), true);
        if (clusteredIndexName != null) {
            co.name(clusteredIndexName);
        }
        return co;
    }

    public TimeSeriesOptions getTimeSeriesOptions() {
        return timeSeriesOptions;
    }

    public void setTimeSeriesOptions(TimeSeriesOptions tso) {
        timeSeriesOptions = tso;
    }

    public long getExpireAfterSeconds() {
        return expireAfterSeconds;
    }

    public void setExpireAfterSeconds(long eas) {
        expireAfterSeconds = eas;
    }
    public boolean isTimeSeries() {
        return timeSeriesSelected;
    }

    /**
     * Opens the dialog; on Create makes the collection with every chosen option and shows it in
     * the main window's tree. Answers its name, or null if cancelled or refused by the server.
     */
    public static String open(Shell shell, Connection connection, String database) {
        AddCollectionDialog dialog = new AddCollectionDialog(shell, connection, database);
        if (dialog.open() != OK) {
            return null;
        }
        String name = dialog.getCollectionName();
        try {
            // toCreateOptions parses the stored storage engine JSON again, which can throw
            // JsonParseException, and errors from the driver or server arrive as RuntimeException.
            // Either way the message is shown and null is returned.
            connection.getClient().getDatabase(database).createCollection(name, dialog.toCreateOptions());
        } catch (RuntimeException | JsonParseException e) {
            Dialogs.showError(shell, "Add Collection", "Cannot create collection " + name + ":\n\n" + e.getMessage());
            return null;
        }
        MainWindow window = MainWindow.getInstance();
        if (window != null) {
            // Every tree node whose connection is this same object (compared by identity) is
            // refreshed, and a node for the new collection is selected and revealed.
            window.getConnectionNodes().stream().filter(node -> node.getConnection() == connection).forEach(node -> {
                node.refresh();
                window.getTreeViewer().setSelection(new StructuredSelection(
                    new ConnectionNode.Collection(new ConnectionNode.Database(node, database), name)), true);
            });
        }
        return name;
    }

    /**
     * Reads only fields that validateInput set, plus the collation picker, so call it only after
     * the dialog returned OK. Example: capped with a size of 4096 and a blank limit gives
     * capped(true).sizeInBytes(4096) with no maxDocuments.
     */
    CreateCollectionOptions toCreateOptions() throws JsonParseException {
        CreateCollectionOptions options = new CreateCollectionOptions();
        if (capped) {
            options.capped(true).sizeInBytes(maxCappedSize);
            if (maxDocuments > 0) {
                options.maxDocuments(maxDocuments);
            }
        }
        if (storageEngineText != null) {
            Document engine = DocumentConverter.toDocument(new ShellJsonParser().parseDocumentSimple(storageEngineText, false));
            // An empty document, such as the editor's default "{\n}", adds no storage engine
            // options.
            if (!engine.isEmpty()) {
                options.storageEngineOptions(engine);
            }
        }
        // Validation options are added only for a non-empty validator, with the level and action
        // strings converted through the driver's fromString.
        if (collectionOptions != null && !collectionOptions.validator.isEmpty()) {
            options.validationOptions(new ValidationOptions().validator(collectionOptions.validator)
                .validationLevel(ValidationLevel.fromString(collectionOptions.validationLevel))
                .validationAction(ValidationAction.fromString(collectionOptions.validationAction)));
        }
        getCollation().ifPresent(collation -> options.collation((Collation) collation));
        // Passed even when getClusteredIndexOptions answers null, which happens when clustered was
        // not chosen.
        options.clusteredIndexOptions(getClusteredIndexOptions());
        // Time series options apply only when their radio was selected, and an expiry is added
        // only above 0 seconds.
        if (timeSeriesSelected) {
            options.timeSeriesOptions(timeSeriesOptions);
            if (expireAfterSeconds > 0) {
                options.expireAfter(expireAfterSeconds, TimeUnit.SECONDS);
            }
        }
        return options;
    }
}
