/*
 * Dialog that edits one index and, on OK, creates it or saves it through IndexManager. It works on
 * a new definition or on original.copy(), and samples up to 100 documents into a field schema for
 * the field and weight pickers. After the controls are filled, every change calls markModified,
 * which rebuilds the index from the controls, runs the validators, shows the first error in red
 * and enables or disables OK. Read-only connections and the _id_ index open with their inputs
 * disabled.
 */
package t3.eldanex.gui.index.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.ConnectionNode;
import app.utils.document.ArrayField;
import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.eldanex.gui.index.IndexDefinition;
import t3.eldanex.gui.index.IndexManager;
import t3.eldanex.gui.index.editor.WeightEditingSupport;
import t3.eldanex.gui.index.editor.WeightedFieldsDialog;
import t3.eldanex.gui.index.model.GeoIndexOptionsValidator;
import t3.eldanex.gui.index.model.IndexOptionsValidator;
import t3.eldanex.gui.index.model.IndexType;
import t3.eldanex.gui.index.model.TextIndexOptionsValidator;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.dialogs.TitledDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.text.TextRenderer;

/**
 * Editor of one index of a collection: its fields, name and options. OK creates a new index, or
 * saves an edited one.
 */
public class IndexEditorPage extends TitledDialog {

	/** How many documents give the field names to choose from. */
	private static final int SAMPLE_SIZE = 100;

	/** Options that have their own controls, or that the server sets; the others are edited as JSON. */
	private static final Set<String> OWN_OPTIONS = Set.of("name", "unique", "sparse", "hidden", "expireAfterSeconds", "weights", "v", "ns");

	private final Connection connection;
	private final String database;
	private final String collection;
	/**
	 * Null for a new index; it also picks the title, the OK label, and create or save.
	 */
	private final IndexDefinition original;
	/**
	 * Working definition: keys and weights are edited on it directly, while name and options stay
	 * in the controls until build reads them.
	 */
	private final IndexDefinition index;
	private final DocumentRoot schema = new DocumentRoot();
	private final ServerVersion serverVersion;
	private final boolean readOnly;
	/**
	 * Stays false until the first change, so OK stays disabled on an unchanged dialog.
	 */
	private boolean modified;

	/**
	 * Package-visible so the panel's listeners can reach the controls and the dialog.
	 */
	final IndexFieldsPanel fieldsPanel = new IndexFieldsPanel();
	Text nameText;
	Button uniqueButton;
	Button sparseButton;
	Button hiddenButton;
	Text ttlText;
	TableViewer weightsViewer;
	Button weightsButton;
	Text optionsText;
	Label errorLabel;

	/** Opens the editor of a new index of the collection; OK creates it. */
	public static void open(Shell shell, Connection connection, String database, String collection) {
		// A null definition means a new index.
		open(shell, connection, database, collection, null);
	}

	/** Opens the editor of an index of the collection; OK saves the changes. */
	public static void open(Shell shell, Connection connection, String database, String collection, IndexDefinition index) {
		new IndexEditorPage(shell, connection, database, collection, index).open();
	}

	IndexEditorPage(Shell shell, Connection connection, String database, String collection, IndexDefinition original) {
		super(shell);
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		this.original = original;
		this.index = original == null ? new IndexDefinition() : original.copy();
		this.serverVersion = connection.getServerVersion();
		// Because && binds tighter than ||, the dialog is read-only when the connection is, or
		// when an existing index is named _id_.
		this.readOnly = connection.isReadOnly() || original != null && "_id_".equals(original.getName());
		// Takes up to SAMPLE_SIZE documents; an empty collection leaves the schema without fields.
		for (Document document : connection.getClient().getDatabase(database).getCollection(collection).find().limit(SAMPLE_SIZE)) {
			merge(schema, DocumentConverter.fromDocument(document));
		}
		// On db.users this gives "Add Index to db.users", "Index of db.users" for an existing
		// read-only index, or "Edit Index of db.users".
		setTitle((original == null ? "Add Index to " : readOnly ? "Index of " : "Edit Index of ") + database + "." + collection);
	}

	/** Adds the fields of a sampled document that the schema lacks. */
	private static void merge(ContainerNode schema, ContainerNode document) {
		// The first document that has a field keeps its node; only pairs of array fields are
		// merged further. For example, {a:1} then {a:"x", b:2} keeps a from the first document and
		// adds b.
		for (DocumentNode field : new ArrayList<>(document.getChildren())) {
			DocumentNode known = schema.getChild(field.getName());
			if (known == null) {
				schema.addChild(field);
			} else if (known instanceof ArrayField k && field instanceof ArrayField f) {
				merge(k, f);
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		new Label(area, SWT.NONE).setText("Index name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		nameText.setMessage("default: from the fields and their types");

		// The panel receives the dialog so it can read the index and call markModified.
		Composite fields = fieldsPanel.createControl(this, area);
		fields.setLayoutData(GridDataBuilder.createFill().span(2, 1).hint(520, 180).build());

		Composite options = new Composite(area, SWT.NONE);
		options.setLayoutData(GridDataBuilder.create().span(2, 1).build());
		options.setLayout(new GridLayout(5, false));
		uniqueButton = check(options, "Unique");
		sparseButton = check(options, "Sparse");
		hiddenButton = check(options, "Hidden");
		new Label(options, SWT.NONE).setText("Expire after (seconds):");
		ttlText = new Text(options, SWT.BORDER);
		ttlText.setLayoutData(GridDataBuilder.create().hint(80, SWT.DEFAULT).build());

		Group weights = new Group(area, SWT.NONE);
		weights.setText("Text index weights");
		weights.setLayout(new GridLayout(2, false));
		weights.setLayoutData(GridDataBuilder.createFill().span(2, 1).build());
		weightsViewer = new TableViewer(weights, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		weightsViewer.getTable().setHeaderVisible(true);
		weightsViewer.getTable().setLayoutData(GridDataBuilder.createFill().span(1, 2).hint(SWT.DEFAULT, 70).build());
		column("Field", 260, DocumentNode::getName);
		// Weight edits only mark the dialog modified; the new value goes in through the editing
		// support.
		column("Weight", 80, node -> String.valueOf(node.getValue())).setEditingSupport(new WeightEditingSupport(weightsViewer, x -> markModified()));
		weightsViewer.setContentProvider(ArrayContentProvider.getInstance());
		weightsButton = new Button(weights, SWT.PUSH);
		weightsButton.setText("Weighted Fields...");
		weightsButton.addListener(SWT.Selection, e -> chooseWeightedFields());
		Button removeWeight = new Button(weights, SWT.PUSH);
		removeWeight.setText("Remove Weight");
		removeWeight.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).build());
		removeWeight.addListener(SWT.Selection, e -> {
			if (weightsViewer.getStructuredSelection().getFirstElement() instanceof DocumentNode weight) {
				// The weight is removed from the working index; the validate run that follows
				// resets the viewer's input so the row disappears.
				index.removeWeight(weight.getName());
				markModified();
			}
		});

		new Label(area, SWT.NONE).setText("Other options:");
		optionsText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		optionsText.setLayoutData(GridDataBuilder.createFill().hint(SWT.DEFAULT, 50).build());
		optionsText.setMessage("{ partialFilterExpression: {...}, collation: {...}, default_language: \"en\" }");

		errorLabel = new Label(area, SWT.WRAP);
		errorLabel.setLayoutData(GridDataBuilder.create().span(2, 1).align(SWT.FILL, SWT.TOP).grab(true, false).hint(520, SWT.DEFAULT).build());
		errorLabel.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));

		// The controls are filled before the listeners below are attached, so filling them does
		// not set modified.
		showIndex();
		removeWeight.setEnabled(!readOnly);
		for (Control control : List.of(nameText, uniqueButton, sparseButton, hiddenButton, ttlText, optionsText)) {
			control.setEnabled(!readOnly);
			// Check buttons report Selection and text fields report Modify; both mark the dialog
			// modified.
			control.addListener(control instanceof Button ? SWT.Selection : SWT.Modify, e -> markModified());
		}
		return area;
	}

	private static Button check(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		return button;
	}

	private TableViewerColumn column(String title, int width, java.util.function.Function<DocumentNode, String> text) {
		TableViewerColumn column = new TableViewerColumn(weightsViewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(node -> text.apply((DocumentNode) node)));
		return column;
	}

	/** Shows the index's name and options in the controls. */
	private void showIndex() {
		nameText.setText(index.getName() == null ? "" : index.getName());
		uniqueButton.setSelection(index.isUnique());
		sparseButton.setSelection(index.isSparse());
		hiddenButton.setSelection(index.isHidden());
		ttlText.setText(index.getExpireAfterSeconds() == null ? "" : String.valueOf(index.getExpireAfterSeconds()));
		weightsViewer.setInput(index.getWeights());
		DocumentRoot others = new DocumentRoot();
		// Options that have their own controls or are set by the server are left out of the JSON
		// text, so only other options, such as a collation, appear there.
		index.getOptions().getChildren().stream().filter(o -> !OWN_OPTIONS.contains(o.getName())).forEach(o -> others.addField(o.shallowCopy()));
		// An empty string lets the field show its hint when there are no other options.
		optionsText.setText(others.getChildren().isEmpty() ? "" : new TextRenderer().render(DocumentConverter.toDocument(others)));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText(original == null ? "Create" : "Save");
		// This is the first validation that can reach the OK button, which does not exist before
		// the button bar is built.
		validate();
	}

	/** Picks fields to weigh; each new one starts at weight 1. */
	private void chooseWeightedFields() {
		WeightedFieldsDialog dialog = new WeightedFieldsDialog(getShell(), schema);
		if (dialog.open() == Window.OK) {
			for (String path : dialog.getSelection()) {
				// Paths that already have a weight are skipped, so their current values are kept.
				if (index.getWeights().stream().noneMatch(w -> path.equals(((DocumentNode) w).getName()))) {
					index.addWeight(new DocumentNode(path, FieldType.NUMBER_INT, 1));
				}
			}
			markModified();
		}
	}

	/** The index as the controls define it. */
	IndexDefinition build() throws Exception {
		// A fresh definition on each call keeps validation from changing the working index's name
		// or options.
		IndexDefinition built = new IndexDefinition();
		built.setKeys(index.getKeys());
		if (!optionsText.getText().isBlank()) {
			// The JSON options are applied before the values of the dedicated controls are set.
			built.setOptions(new ShellJsonParser().parseDocumentSimple(optionsText.getText(), false));
		}
		built.setName(nameText.getText().trim());
		built.setUnique(uniqueButton.getSelection());
		built.setSparse(sparseButton.getSelection());
		built.setHidden(hiddenButton.getSelection());
		if (!ttlText.getText().isBlank()) {
			try {
				// A value such as "1h" becomes an IllegalArgumentException carrying the
				// validator's message, so validate can show it.
				built.setExpireAfterSeconds(Long.valueOf(ttlText.getText().trim()));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(IndexOptionsValidator.expireAfterErrorMessage());
			}
		}
		for (Object weight : index.getWeights()) {
			built.addWeight(((DocumentNode) weight).shallowCopy());
		}
		// Checks run in this order: keys against the server version, general options, text
		// options, geo options; only the first error is reported.
		for (Optional<?> error : List.of(IndexOptionsValidator.validateKeys(built.getKeys(), serverVersion),
				IndexOptionsValidator.validateOptions(built.getOptions()), TextIndexOptionsValidator.validateTextOptions(built.getOptions()),
				GeoIndexOptionsValidator.validateGeoOptions(built.getOptions()))) {
			if (error.isPresent()) {
				throw new IllegalArgumentException((String) error.get());
			}
		}
		// The conversion runs once here, so any exception it throws reaches validate or okPressed
		// before a server call.
		built.toIndexOptions();
		return built;
	}

	/** Shows why the index cannot be saved, if it cannot; OK waits for a valid change. */
	private void validate() {
		String error = null;
		try {
			build();
		} catch (Exception e) {
			error = e.getMessage();
		}
		// Weights apply only to text indexes, so the picker is enabled only when some key has the
		// text type.
		boolean hasText = index.getKeys().getChildren().stream().anyMatch(k -> IndexType.TEXT.getValue().equals(k.getValue()));
		weightsButton.setEnabled(!readOnly && hasText);
		weightsViewer.setInput(index.getWeights());
		errorLabel.setText(error == null ? "" : error);
		// Re-layout lets the wrapped message grow or shrink.
		errorLabel.getParent().layout(true);
		// Null while the button bar is still being built.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(!readOnly && modified && error == null);
		}
	}

	@Override
	protected void okPressed() {
		try {
			if (original == null) {
				IndexManager.create(connection, database, collection, build());
			} else {
				// Save may drop and recreate the index; on a refused recreate, IndexManager puts
				// the original back and rethrows.
				IndexManager.save(connection, database, collection, original, build());
			}
		} catch (Exception e) {
			// The message may be null, hence String.valueOf; returning keeps the dialog open for
			// another try.
			errorLabel.setText(String.valueOf(e.getMessage()));
			errorLabel.getParent().layout(true);
			return;
		}
		// The tree's index list is refreshed before the dialog closes.
		ConnectionNode.refreshIndexes(connection, database, collection);
		super.okPressed();
	}

	public ContainerNode getSchema() {
		return schema;
	}

	public ServerVersion getServerVersion() {
		return serverVersion;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public IndexDefinition getIndex() {
		return index;
	}

	public void markModified() {
		modified = true;
		validate();
	}

	/**
	 * Delegates to markModified, so a model change also counts as an edit and triggers validation.
	 */
	public void notifyModelChanged() {
		markModified();
	}
}
