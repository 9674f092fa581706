package t3.eldanex.gui.fieldtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.swt.ControlFactory;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import app.utils.document.FieldType;
import t3.utils.gui.FilterText;
import t3.utils.gui.LabeledCombo;
import t3.utils.gui.UiConstants;
import t3.utils.gui.dialogs.TitledDialog;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.gui.FontFactory;

/**
 * Modal dialog that allows the user to add a new field to the target collection, either blank or from a reschema
 * source.
 */
public class AddFieldDialog extends TitledDialog {
	/**
	 * True while the reschema filter text is non-empty.
	 */
	boolean filterActive = false;
	private final FieldType[] selectableTypes = FieldType.getSelectableTypes();
	private String fieldName = null;
	private FieldType selectedType = FieldType.STRING;
	private DocumentNode sourceNode = null;
	private Text nameText = null;
	private final DocumentRoot document;
	private TreeViewer treeViewer;
	Tree tree;
	Button newFieldButton;
	Button blankFieldButton;
	LabeledCombo blankTypeCombo;
	LabeledCombo reschemaTypeCombo;
	private final List existingNames;
	private CLabel errorLabel;
	private FilterText nameInput;

	/**
	 * Create an 'Add new field' dialog for the current document and the list of existing node names.
	 */
	public AddFieldDialog(Shell parentShell, DocumentRoot document, List existingNames) {
		super(parentShell);
		this.document = document;
		this.existingNames = existingNames;
	}

	@Override
	protected Control createDialogArea(Composite container) {
		Composite parent = new Composite(container, SWT.NONE);
		parent.setLayoutData(GridDataBuilder.create()
							 .align(SWT.FILL, SWT.FILL)
							 .grab(true, true)
							 .minimumSize(450, 100)
							 .hint(SWT.DEFAULT, 400)
							 .build());
		parent.setLayout(GridLayoutBuilder.create()
						 .columns(1).equalWidth(false)
						 .spacing(10, 10).margins(10, 10)
						 .build());

		new Label(parent, SWT.NONE).setText("Select field name:");
		nameInput = new FilterText(parent, "Type here the field name", SWT.NONE);
		nameInput.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, false)
								.build());
		// Re-checks the name for duplicates and emptiness on every edit.
		nameInput.onChange(this::updateButtonState);	// Update button state as the name changes.
		LayoutHelper.addSeparator(parent);

		/* Set focus to this input element. */
		nameInput.setFocus();

		buildBlankSection(parent);
		buildReschemaSection(parent);

		// Must exist before updateButtonState runs below, since validateName writes to it.
		errorLabel = new CLabel(parent, SWT.WRAP);
		errorLabel.setFont(FontFactory.get(UiConstants.DIALOG_ERROR_MESSAGE_FONT, Display.getDefault()));
		errorLabel.setLayoutData(GridDataBuilder.create().grab(true, false).hint(SWT.DEFAULT, 15).align(SWT.FILL, SWT.BEGINNING).build());
		errorLabel.setVisible(false);

		/* Select default input mode. */
		blankFieldButton.setSelection(true);
		// SWT's setSelection does not fire Selection events, so the radio listeners are notified
		// by hand to apply the initial mode.
		blankFieldButton.notifyListeners(SWT.Selection, null);
		newFieldButton.setSelection(false);
		newFieldButton.notifyListeners(SWT.Selection, null);

		return parent;
	}

	@Override
	protected void populateFields() {
		// The OK button exists only now, after the button bar was created.
		updateButtonState();
	}

	/**
	 * Validate the entered field name. Show a simple error bar if the name is already in use.
	 */
	private boolean validateName() {
		String name = nameInput.getTextField().getText();
		// Exact, case-sensitive match. An empty name passes this check and is rejected by
		// updateButtonState instead.
		if (existingNames.contains(name)) {
			errorLabel.setText("The field '" + name + "' already exists in the target collection.");
			errorLabel.setImage(ImageLoader.load(IconType.Warning));
			errorLabel.setVisible(true);
			return false;
		} else {
			errorLabel.setText("");
			errorLabel.setVisible(false);
		}
		return true;
	}

	/**
	 * Create section where the field is selected from the a reschema source.
	 * @param parent the parent container.
	 */
	private void buildReschemaSection(Composite parent) {

		/* Option selection. */
		newFieldButton = new Button(parent, SWT.RADIO);
		newFieldButton.setText("Add new field from reschema source:");

		/* Create grid. */
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, true)
								.build());
		container.setLayout(GridLayoutBuilder.create()
							.columns(2).padding(10, 0, 0, 0)
							.equalWidth(false)
							.build());

		/* Filter */
		final FilterText filterText = new FilterText(container, "Click here to filter fields", SWT.SEARCH | SWT.ICON_SEARCH);
		filterText.setToolTipText("Filter fields by name.");
		filterText.setLayoutData(GridDataBuilder.createFill()
								 .span(2, 1)
								 .grab(true, false)
								 .build());
		// Every call resets all marks first, so clearing the filter leaves every node unmarked.
		filterText.onChange(() -> {
			filterActive = !filterText.getTextField().getText().isEmpty();
			/* Set nodes as marked as needed. */
			String text = filterText.getTextField().getText();
			Stack<DocumentNode> toExpand = new Stack<>();
			toExpand.addAll(document.getChildren());
			List<DocumentNode> matching = new ArrayList<>();
			// Depth-first walk with an explicit stack; only complex nodes contribute children.
			while (!toExpand.empty()) {
				DocumentNode node = toExpand.pop();
				node.setMarked(false);
				if (node.isComplex())
					toExpand.addAll(node.getChildren());
				// Case-sensitive substring match on the node's own name.
				if (filterActive && node.getName().contains(text))
					matching.add(node);
			}
			/* Mark each matching node and every parent. */
			if (filterActive) {
				// Ancestors are marked too, so a nested match keeps its whole path to the root
				// visible.
				for (DocumentNode node : matching) {
					node.setMarked(true);
					DocumentNode ancestor = node.getParent();
					while (ancestor != null) {
						ancestor.setMarked(true);
						ancestor = ancestor.getParent();
					}
				}
			}
			treeViewer.refresh();
			treeViewer.expandAll();
		});

		buildFieldTree(container);

		/* Type override. */
		new Label(container, SWT.NONE).setText("Change field type:");
		java.util.ArrayList<String> list = new java.util.ArrayList<>();
		// Index 0 is a sentinel whose text must stay identical to the check in commitSelection.
		list.add("Do not change");
		list.addAll(Arrays.stream(selectableTypes)
					.map(FieldType::getDescription).collect(Collectors.toList()));
		reschemaTypeCombo = new LabeledCombo(container, list, String::toString);
		reschemaTypeCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

		newFieldButton.addSelectionListener(new ReschemaSelectListener(this, filterText));
	}

	/**
	 * Build field selection tree.
	 */
	private TreeViewer buildFieldTree(Composite container) {

		/* Container for the tree with proper layout. */
		Composite treeHolder = new Composite(container, SWT.NONE);

		/* Create tree. */
		tree = (Tree) ControlFactory.DEFAULT.create(treeHolder);
		tree.setHeaderVisible(false);

		/* Create tree viewer. */
		treeViewer = new TreeViewer(tree);

		/* Field model column. */
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
		column.setLabelProvider(new TreeLabelProvider(this));
		column.getColumn().setWidth(100);

		/* Create layout for tree. */
		TreeColumnLayout treeLayout = new TreeColumnLayout();
		// A single column with weight 1 takes all the width, with a minimum of 40.
		treeLayout.setColumnData(column.getColumn(), new ColumnWeightData(1, 40));
		treeHolder.setLayout(treeLayout);
		treeHolder.setLayoutData(GridDataBuilder.create().grab(true, true).span(2, 1).align(SWT.FILL, SWT.FILL).build());

		treeViewer.setContentProvider(new AddFieldTreeContentProvider(this));
		// The input must be a DocumentNode array, because the content provider casts it back to
		// one.
		treeViewer.setInput(document.getChildren().toArray(new DocumentNode[]{}));
		treeViewer.expandAll();
		treeViewer.addFilter(new NodeFilter(this));
		treeViewer.addSelectionChangedListener(event -> updateButtonState());
		treeViewer.refresh();

		return treeViewer;
	}

	/**
	 * Create section where the name and type of the new field are supplied manually.
	 * @param parent the parent container.
	 */
	private void buildBlankSection(Composite parent) {

		/* Option selection. */
		blankFieldButton = new Button(parent, SWT.RADIO);
		blankFieldButton.setText("Create blank new field:");

		/* Create grid. */
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(GridDataBuilder.create()
								.align(SWT.FILL, SWT.FILL)
								.grab(true, false)
								.build());
		container.setLayout(GridLayoutBuilder.create()
							.columns(2).padding(10, 0, 0, 0)
							.equalWidth(false)
							.build());

		/* Type selection. */
		Label typeLabel = new Label(container, SWT.NONE);
		typeLabel.setText("Select field type:");
		blankTypeCombo = new LabeledCombo(container, Arrays.asList(selectableTypes), FieldType::getDescription);
		blankTypeCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

		blankFieldButton.addSelectionListener(new SelectionToggleListener(this));
	}

	public String getFieldName() {
		return fieldName;
	}

	public FieldType getSelectedType() {
		return selectedType;
	}

	public DocumentNode getSourceNode() {
		return sourceNode;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add new field");
	}

	@Override
	protected void okPressed() {
		if (commitSelection())
			super.okPressed();
	}

	/**
	 * Update enabled status depending on current selection.
	 * The name must not be in use, the text field must be non-empty and, when adding a field from the reschema
	 * source, a field must be selected in the field list.
	 */
	final void updateButtonState() {
		Button okButton = getButton(IDialogConstants.OK_ID);

		/* Validate name. */
		if (!validateName()) {
			okButton.setEnabled(false);
			return;
		}

		/* Validate document selection. */
		if (okButton != null) {
			// Blank mode needs only a non-empty name. Reschema mode also needs a field selected in
			// the tree.
			if (blankFieldButton.getSelection())
				okButton.setEnabled(!nameInput.getTextField().getText().isEmpty());
			else
				okButton.setEnabled(!treeViewer.getStructuredSelection().isEmpty()
							&& !nameInput.getTextField().getText().isEmpty());
		}
	}

	protected boolean commitSelection() {
		/* New field. */
		if (blankFieldButton.getSelection()) {
			fieldName = nameInput.getTextField().getText();
			selectedType = (FieldType) blankTypeCombo.getSelection();
			sourceNode = null;
		}
		/* Reschema source. */
		else {
			fieldName = nameInput.getTextField().getText();
			String choice = (String) reschemaTypeCombo.getSelection();
			// The sentinel maps to UNKNOWN, meaning the source field's type is kept.
			if (choice.equals("Do not change")) {
				selectedType = FieldType.UNKNOWN;
			} else {
				selectedType = FieldType.fromString(choice);
			}
			Object selected = treeViewer.getStructuredSelection().getFirstElement();
			// If nothing is selected, sourceNode keeps its previous value.
			if (selected instanceof DocumentNode)
				sourceNode = (DocumentNode) selected;
		}
		return true;
	}

}
