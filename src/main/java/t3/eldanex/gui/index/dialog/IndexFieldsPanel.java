package t3.eldanex.gui.index.dialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.index.IndexDefinition;
import t3.eldanex.gui.index.editor.IndexTypeEditingSupport;
import t3.eldanex.gui.index.model.IndexType;
import t3.eldanex.mongodb.filter.AutoCompleter;
import app.utils.docsview.DocumentTableViewer;
import app.utils.document.DocumentNode;
import app.utils.document.DocumentRoot;
import t3.utils.gui.FontFactory;
import t3.utils.gui.TableEditorActivationStrategy;
import t3.utils.gui.UiConstants;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.icons.ImageLoader;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.LayoutHelper;
import t3.utils.swt.ControlFactory;

/**
 * Panel for editing the indexed fields of an index.
 */
public class IndexFieldsPanel {

	/**
	 * Drag payloads start with this prefix followed by the dragged row's index, e.g.
	 * "$3T_shuffle$2" for the third row. The drag listener writes it and the drop adapter checks it.
	 */
	static final String SHUFFLE_PREFIX = "$3T_shuffle$";

	/*
	 * Field $** = all fields
	 */
	private static final String ALL_FIELDS_WILDCARD = "$**";

	DocumentTableViewer viewer;
	Table table;

	private Composite container;
	Combo fieldCombo;
	Combo indexTypeCombo;

	private ToolBar toolBar;
	ToolItem removeItem;

	/**
	 * Every flattened schema path. This list never shrinks; refreshFieldCombo rebuilds the combo
	 * from it and then removes the names already in the table.
	 */
	private final List<String> fieldNames = new ArrayList<String>();

	/*
	 * The editor which hosts this panel.
	 */
	private IndexEditorPage model;

	/*
	 * Build GUI.
	 */
	public Composite createControl(IndexEditorPage model, Composite parent) {
		this.model = model;

		/*
		 * CONTAINER.
		 */
		container = new Composite(parent, SWT.NONE);

		container.setLayout(GridLayoutBuilder.create().columns(3).margins(5, 5).build());
		container.setLayoutData(GridDataBuilder.create().build());

		/*
		 * HEADER.
		 */
		Label l = new Label(container, SWT.NONE);
		l.setLayoutData(GridDataBuilder.create().span(3, 1).build());
		l.setText("Indexed fields");
		l.setFont(FontFactory.get(UiConstants.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		/*
		 * FIELD COMBO.
		 */
		fieldCombo = new Combo(container, SWT.DROP_DOWN);
		fieldCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		// build field autocompleter for combo ..
		List<DocumentNode> nodes = model.getSchema().flattenAll(false);
		for (DocumentNode n : nodes) {
			fieldNames.add(n.getPath());
		}

		fieldCombo.setItems(fieldNames.toArray(size -> new String[size]));
		// The completer gets its own array, so later removals from the combo do not change its
		// suggestions.
		new AutoCompleter(fieldCombo, fieldNames.toArray(size -> new String[size]));

		/*
		 * INDEX TYPE COMBO.
		 */
		indexTypeCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		indexTypeCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
		indexTypeCombo.setFont(fieldCombo.getFont());
		for (IndexType t : IndexType.values()) {
			/*
			 * Offer only those index types, which are available in the current
			 * MongoDB version.
			 */
			if (t.isAvailableInCurrentVersion(model.getServerVersion())) {
				indexTypeCombo.add(t.getDescription());
			}
		}
		// Selects the first type this server version offers. If no type is available the combo
		// stays empty.
		indexTypeCombo.select(0);

		/*
		 * TOOLBAR.
		 */
		// create tool bar, set layout
		toolBar = (ToolBar) ControlFactory.TOOL_BAR.create(container);
		toolBar.setLayoutData(GridDataBuilder.create().build());
		toolBar.setLayout(GridLayoutBuilder.create().build());

		ToolItem ti = new ToolItem(toolBar, SWT.PUSH);
		ti.setText("Add field");
		ti.setImage(ImageLoader.load(IconType.Add));
		ti.addSelectionListener(new AddFieldListener(this, model));

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setText("Remove field");
		removeItem.setImage(ImageLoader.load(IconType.Delete));
		removeItem.setEnabled(false);
		removeItem.addSelectionListener(new RemoveFieldListener(this, model));

		/*
		 * TABLE
		 */
		Composite tableContainer = new Composite(container, SWT.NONE);
		tableContainer.setLayoutData(GridDataBuilder.createDefault().span(3, 1).align(SWT.FILL, SWT.FILL).grab(true, true).build());

		// create table, set layout
		table = (Table) ControlFactory.TABLE.create(tableContainer);
		table.setLayout(GridLayoutBuilder.create().build());
		table.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).build());

		table.addSelectionListener(new TableSelectionListener(this, model));

		// The context menu, drag'n'drop and in-place editing are wired only for editable indexes.
		// A read-only index gets a plain table.
		if (!model.isReadOnly()) {
			table.addMenuDetectListener(new FieldMenuDetectListener(this));
		}

		TableColumn c1 = new TableColumn(table, SWT.NONE);
		c1.setText("Field name");

		TableColumn c2 = new TableColumn(table, SWT.NONE);
		c2.setText("Index type");

		TableColumnLayout tcl = new TableColumnLayout();
		tcl.setColumnData(c1, new ColumnWeightData(1));
		tcl.setColumnData(c2, new ColumnWeightData(1));

		tableContainer.setLayout(tcl);

		viewer = new DocumentTableViewer(table);

		if (!model.isReadOnly()) {
			/*
			 * Drag'n'drop support for reordering the index fields.
			 */
			int dndOperations = DND.DROP_MOVE;
			Transfer[] transports = new Transfer[] {TextTransfer.getInstance()};

			viewer.addDragSupport(dndOperations, transports, new FieldDragListener(this));
			viewer.addDropSupport(dndOperations, transports, new IndexFieldDropAdapter(this, viewer, model));
		}
		final TableViewerColumn fieldNameCol = new TableViewerColumn(viewer, c1);
		final TableViewerColumn indexTypeCol = new TableViewerColumn(viewer, c2);

		fieldNameCol.setLabelProvider(new FieldNameLabelProvider(this));

		indexTypeCol.setLabelProvider(new IndexTypeLabelProvider(this, model));

		if (!model.isReadOnly()) {
			/*
			 * The index field name is editable in place.
			 */
			fieldNameCol.setEditingSupport(new FieldNameEditingSupport(this, viewer, model));

			/*
			 * The index field type is editable in place.
			 */
			IndexTypeEditingSupport ets = new IndexTypeEditingSupport(viewer, (DocumentNode node, String newValue) -> {
				// An unknown description leaves the node and the index keys unchanged.
				IndexType t = IndexType.fromDescription(newValue);
				if (t == null) {
					return;
				}
				node.setValue(t.getValue());

				updateModel(model.getIndex());
					}, model.getServerVersion());

			indexTypeCol.setEditingSupport(ets);

			TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(viewer,
					new FocusCellOwnerDrawHighlighter(viewer));
			viewer.attachFocusCellManager(focusCellManager);

			TableEditorActivationStrategy actSupport = new TableEditorActivationStrategy(viewer);
			TableViewerEditor.create(viewer, focusCellManager, actSupport,
					ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
		}

		// The content provider must be set before refreshView sets the input.
		viewer.setContentProvider(new ArrayContentProvider());
		refreshView(model.getIndex());
		// This runs after refreshView because it reads the table rows, which exist only once the
		// input is set.
		refreshFieldCombo();

		return container;
	}

	/**
	 * Swaps rows at table.
	 * 
	 * @param from
	 * @param to
	 */
	final void swapRows(int from, int to) {

		// An index outside the table on either side makes the call a no-op.
		if (from < 0 || from >= table.getItemCount()) {
			return;
		}
		if (to < 0 || to >= table.getItemCount()) {
			return;
		}

		// swap rows ..
		swapItemData(table.getItem(from), table.getItem(to));

		// reset selection ..
		table.setSelection(to);

	}

	/**
	 * Called from {@link #swapRows(int, int)}.
	 * 
	 * @param source
	 *            The item to be swapped.
	 * @param dest
	 *            The other item, which shall exchange its position with the
	 *            "source" one.
	 */
	private void swapItemData(TableItem source, TableItem dest) {

		// copy data of swapped nodes ..
		DocumentNode sourceNodeCopy = ((DocumentNode) source.getData()).shallowCopy();
		DocumentNode destNodeCopy = ((DocumentNode) dest.getData()).shallowCopy();

		String sourceNodeName = source.getText();
		String destNodeName = dest.getText();

		// Data and cell text are exchanged together. collectIndexSpec takes the name from the text
		// and the index type from the data, so they must stay paired.
		source.setData(new DocumentNode(destNodeCopy.getName(), destNodeCopy.getType(), destNodeCopy.getValue()));
		source.setText(destNodeName);

		dest.setData(new DocumentNode(sourceNodeCopy.getName(), sourceNodeCopy.getType(), sourceNodeCopy.getValue()));
		dest.setText(sourceNodeName);

		// write model back to ops ..
		updateModel(model.getIndex());

		// refresh table viewer ..
		viewer.setInput(model.getIndex().getKeys().getChildren());
		viewer.refresh();

		// mark as modified ..
		model.markModified();

	}

	/**
	 * Returns null when no row, or more than one row, is selected.
	 */
	final TableItem getSelectedItem() {
		if (LayoutHelper.isDisposed(table)) {
			return null;
		}

		TableItem[] selection = table.getSelection();
		if (selection == null || selection.length != 1) {
			return null;
		}

		return selection[0];
	};

	/**
	 * Removes the currently selected field from the table.
	 */
	final void removeSelectedField() {
		TableItem ti = getSelectedItem();
		if (ti == null) {
			return;
		}

		// get position of item
		int pos = table.indexOf(ti);

		// find table item at that position ..
		if (pos < 0 || pos >= table.getItems().length) {
			return;
		}

		TableItem toRemove = table.getItems()[pos];

		// ok, remove ..
		viewer.remove(toRemove.getData());

		// apply ..
		updateModel(model.getIndex());
	}

	private boolean hasField(String name) {
		if (LayoutHelper.isDisposed(table)) {
			return false;
		}

		TableItem ti = findItem(name);
		if (ti != null) {
			return true;
		}

		// nope ..
		return false;
	}

	private TableItem findItem(String fieldName) {
		if (LayoutHelper.isDisposed(table)) {
			return null;
		}

		for (TableItem ti : table.getItems()) {
			// Exact, case-sensitive match on the first column. The first matching row wins.
			if (ti.getText(0).equals(fieldName)) {
				return ti;
			}
		}

		// nope ..
		return null;
	}

	/*
	 * Adds a new field with the given index type, unless it already exists.
	 */
	void addField(String newField, IndexType indexType) {
		if (LayoutHelper.isDisposed(table)) {
			return;
		}

		// field already exists ?
		if (hasField(newField)) {
			return;
		}

		viewer.add(new DocumentNode(newField, indexType.toFieldType(), indexType.getValue()));

		// apply ..
		updateModel(model.getIndex());

	}

	/**
	 * Builds the index keys from the table rows, in row order. A disposed table yields an empty
	 * spec.
	 */
	private DocumentRoot collectIndexSpec() {

		/*
		 * The model. Each entry represents an indexed field and its index type.
		 */
		DocumentRoot ops = new DocumentRoot();

		if (LayoutHelper.isDisposed(table)) {
			return ops;
		}

		// collect index specs ..
		TableItem[] items = table.getItems();

		for (TableItem item : items) {

			Object data = item.getData();
			if (!(data instanceof DocumentNode)) {
				continue;
			}

			DocumentNode node = (DocumentNode) data;

			// Rows are left out of the keys if their value is neither a String nor a Number, or if
			// it maps to no index type for this server version.
			if (node.getValue() instanceof String || node.getValue() instanceof Number) {

				/*
				 * The node name.
				 */
				String fieldName = item.getText(0);

				IndexType foundType = IndexType.fromValue(node.getValue(), model.getServerVersion());
				if (foundType == null) {
					continue;
				}

				ops.addField(new DocumentNode(ops, fieldName, foundType.toFieldType(), foundType.getValue()));

			}
		}

		return ops;
	}

	/**
	 * Writes the fields of the table into the given index model and notifies
	 * the editor.
	 * 
	 * @param ops
	 *            The index model, which bears the index informations.
	 */
	public void updateModel(IndexDefinition ops) {

		// A null index is ignored, and listeners are not notified.
		if (ops == null) {
			return;
		}

		/*
		 * Convert the index model from this editor ..
		 */
		ops.setKeys(collectIndexSpec());

		/*
		 * .. and notify the editor.
		 */
		model.notifyModelChanged();

	}

	public void refreshView(IndexDefinition ops) {
		
		viewer.setInput(ops.getKeys().getChildren());
		
		// The dispose checks let this run repeatedly in read-only mode without disposing twice.
		if (model.isReadOnly() && !LayoutHelper.isDisposed(fieldCombo) && !LayoutHelper.isDisposed(indexTypeCombo)
				&& !LayoutHelper.isDisposed(toolBar)) {
			// dispose some unnecessary widgets here ..
			fieldCombo.dispose();
			indexTypeCombo.dispose();
			toolBar.dispose();
		}

		viewer.refresh();
		table.redraw();
		// A deep relayout lets the table take the space left by the disposed widgets.
		container.layout(true, true);

	}

	/*
	 * Updates the field combo, so that fields already in the table are dropped
	 * from the selection list.
	 */
	final void refreshFieldCombo() {
		if (LayoutHelper.isDisposed(fieldCombo) || LayoutHelper.isDisposed(table)) {
			return;
		}

		// update visible items ..
		TableItem[] tis = table.getItems();

		// The combo is reset to the full list before removing names in use, so fields taken out of
		// the table come back.
		fieldCombo.setItems(fieldNames.toArray(size -> new String[size]));

		for (TableItem ti : tis) {
			DocumentNode fieldNode = (DocumentNode) ti.getData();
			if (null != fieldNode && StringUtils.isNotBlank(fieldNode.getName())) {

				// Combo.remove(String) throws when the entry is missing. Only names from
				// fieldNames are sure to be in the freshly reset combo.
				if (fieldNames.contains(fieldNode.getName())) {
					fieldCombo.remove(fieldNode.getName());
				}

				// special care for the $** => ALL_FIELDS props ..
				if (ALL_FIELDS_WILDCARD.equals(fieldNode.getName())
						&& fieldCombo.indexOf(ALL_FIELDS_WILDCARD + " (all fields)") != -1) {
					fieldCombo.remove(ALL_FIELDS_WILDCARD + " (all fields)");
				}

			}
		}

	}

	public void focusTable() {
		table.forceFocus();
	}

}
