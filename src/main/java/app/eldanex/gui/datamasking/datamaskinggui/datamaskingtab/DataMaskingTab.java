/*
 * Builds the data masking tab and keeps it in step with one shared list of masking units. Every
 * change to the units is registered in the command history through the controller and executed
 * there. After each command, a history listener refreshes the widgets and writes the list to the
 * file. The rule editor maps its combo index to a masking type with an offset of one, and it
 * rebuilds one text field per parameter of the shown rule.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import app.eldanex.gui.MenuUtils;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.CommandIds;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import t3.utils.gui.ColorPalette;
import t3.utils.masking.services.api.DataMaskingServices;
import t3.utils.operation.callback.MaskingCallback;
import t3.utils.sqlexport.schema.SchemaField;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The data masking tab: the masking units in a table, the fields of the samples' schema in a tree
 * (those of the focused unit in full colour), the buttons, the editor of the selected units' rule
 * and the runs over the samples, whose masked documents go to the callback. Changes of the units
 * can be undone and redone, and are kept in the file when there is one.
 */
public class DataMaskingTab implements UnitsProvider {
	DataMaskingTab(final DataMaskingServices services, final List units, final MaskingSettings settings, final MaskingCallback callback,
				   final File file, final boolean preselected, final boolean expanded) {
		this.services = services;
		this.settings = settings;
		this.callback = callback;
		this.file = file;
		this.preselected = preselected;
		this.expanded = expanded;
		// Units read from the file take precedence. The passed units are used only when there is
		// no file, or when it is missing, unreadable or holds an empty list.
		List<MaskingUnit> saved = load();
		// Copied into a mutable list, because edits add, remove and swap units in place, and the
		// loaded list may be unmodifiable.
		this.units = new ArrayList<>(saved.isEmpty() ? units : saved);
	}

	public Control createControl(final Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(GridLayoutBuilder.create().columns(2).build());

		// The controller reads its selection through this field, so the field is set before any
		// listener can fire.
		CheckboxTableViewer viewer = this.controller.treeViewer = CheckboxTableViewer.newCheckList(panel, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLayoutData(GridDataBuilder.createFill().hint(440, 160).build());
		addColumn(viewer, "Masking unit", 340, new UnitLabelProvider(this));
		addColumn(viewer, "Fields", 100, new MaskedFieldCountLabelProvider(this));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setCheckStateProvider(new UnitCheckStateProvider(this));
		// Checking a box goes through the controller, so the toggle becomes an undoable edit and
		// is saved.
		viewer.addCheckStateListener(e -> this.controller.setEnabled((MaskingUnit)e.getElement(), e.getChecked()));
		viewer.addSelectionChangedListener(this.enablement);
		// Repaints the field tree so its faded colours follow the newly focused unit.
		viewer.addSelectionChangedListener(e -> this.fieldsViewer.refresh());
		viewer.getTable().addSelectionListener(new EditSelectionListener(this.controller));
		// The input is the live units list; Edit.restore clears and refills this same list, so the
		// viewer never needs a new input.
		viewer.setInput(this.units);
		Menu menu = new Menu(viewer.getTable());
		viewer.getTable().setMenu(menu);
		menu.addMenuListener(new UnitsContextMenuListener(this, menu));
		// Emptied after its item ran, so the next showing follows the selection.
		menu.addMenuListener(MenuListener.menuHiddenAdapter(e -> menu.getDisplay().asyncExec(() -> {
			// The tab may be disposed before the deferred runnable runs. The refresh afterwards
			// shows any change the menu item made.
			if (!menu.isDisposed()) {
				MenuUtils.clear(menu);
				refresh();
			}
		})));

		this.fieldsViewer = new TreeViewer(panel, SWT.MULTI | SWT.BORDER);
		this.fieldsViewer.getTree().setLayoutData(GridDataBuilder.createFill().hint(200, 160).build());
		this.fieldsViewer.setContentProvider(new MaskingTreeContentProvider(this));
		this.fieldsViewer.setLabelProvider(new MaskingTreeLabelProvider(this));
		ColumnViewerToolTipSupport.enableFor(this.fieldsViewer);
		this.fieldsViewer.setInput(this.services.getFields());
		if (this.expanded)
			this.fieldsViewer.expandAll();
		// Field selection decides whether Add Fields is enabled, so the buttons are refreshed.
		this.fieldsViewer.addSelectionChangedListener(e -> refresh());

		Composite buttons = row(panel, 6);
		// -1 swaps the focused unit with the one above it; isEnabled stops this at index 0.
		this.moveUpButton = addButton(buttons, "Move &Up", SelectionListener.widgetSelectedAdapter(e -> this.controller.move(-1)));
		this.moveDownButton = addButton(buttons, "Move &Down", SelectionListener.widgetSelectedAdapter(e -> this.controller.move(1)));
		this.addChildButton = addButton(buttons, "Add &Fields", new PanelButtonListener(this));
		this.addSiblingButton = addButton(buttons, "&New Unit", new AddSiblingSelectionListener(this));
		this.editButton = addButton(buttons, "&Edit", new EditSelectionListener(this.controller));
		this.removeButton = addButton(buttons, "&Remove", SelectionListener.widgetSelectedAdapter(e -> this.controller.removeUnits()));

		Group editor = new Group(panel, SWT.NONE);
		editor.setText("Rule of the selected units");
		editor.setLayout(GridLayoutBuilder.create().columns(4).build());
		editor.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
		this.typeCombo = new Combo(editor, SWT.READ_ONLY);
		// Index 0 stands for no type, so the type with ordinal i is at index i + 1; getEditedType
		// and showRule rely on this offset.
		this.typeCombo.add("Shuffle only");
		for (MaskingType type : MaskingType.values())
			this.typeCombo.add(type.toString());
		this.typeCombo.select(0);
		// Changing the type replaces the parameter texts with the defaults of the new type,
		// keeping the shuffle box as it is.
		this.typeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.toolbar.reset()));
		this.shuffleButton = new Button(editor, SWT.CHECK);
		this.shuffleButton.setText("Shuffle among documents");
		addButton(editor, "&Apply", new SelectionCommandListener(this));
		addButton(editor, "Defaul&ts", new ResetSelectionListener(this));
		this.parameters = new Composite(editor, SWT.NONE);
		// Six columns hold three label and text pairs per row.
		this.parameters.setLayout(GridLayoutBuilder.fillDefaults().columns(6).build());
		this.parameters.setLayoutData(GridDataBuilder.createBar().span(4, 1).build());

		Composite runs = row(panel, 4);
		addButton(runs, "Ru&n", new ExecuteCommandListener(this.history));
		addButton(runs, "Run &Selected", new ExecuteButtonListener(this));
		this.undoButton = addButton(runs, "Und&o", SelectionListener.widgetSelectedAdapter(e -> this.history.undo()));
		this.redoButton = addButton(runs, "Red&o", SelectionListener.widgetSelectedAdapter(e -> this.history.redo()));

		// Running all units is registered as a command that cannot be undone, but it still passes
		// through the history and its listener.
		this.history.register(this.controller.new Edit(() -> run(this.units), false), CommandIds.RUN);
		// Applying the editor can be undone; applyEditor rethrows on a bad parameter after showing
		// the error.
		this.history.register(this.controller.new Edit(this.controller::applyEditor, true), CommandIds.APPLY);
		// A new apply command after each run of the last one, whose history entry keeps its units.
		this.history.addListener(history -> {
			// The listener also refreshes the widgets and writes the units to the file after every
			// command, including toggles and moves.
			history.register(this.controller.new Edit(this.controller::applyEditor, true), CommandIds.APPLY);
			refresh();
			save();
		});
		if (this.preselected)
			viewer.setSelection(new StructuredSelection(this.units));
		// Loads the focused unit's rule into the editor; with nothing selected, the editor keeps
		// its "Shuffle only" default.
		this.controller.onEditSelection();
		refresh();
		return panel;
	}

	@Override
	public List<MaskingUnit> getUnits() {
		return this.units;
	}

	void addChild() {
		this.controller.addFields();
	}

	void addSibling() {
		this.controller.addUnits();
	}

	void execute() {
		this.controller.runUnits();
	}

	/**
	 * Masks the samples with the units (those enabled) and hands them to the callback.
	 */
	void run(final List<MaskingUnit> units) {
		// Without a callback, nothing is masked at all.
		if (this.callback != null)
			this.callback.masked(Lists.newArrayList(this.services.mask(this.services.getSamples(), units, this.settings)));
	}

	List<SchemaField> getSelectedFields() {
		// This returns an empty list until the tree exists, because the controller can ask for the
		// selected fields before then.
		return this.fieldsViewer == null ? List.of() : this.fieldsViewer.getStructuredSelection().toList();
	}

	/**
	 * The type chosen in the rule editor; null for shuffling only.
	 */
	MaskingType getEditedType() {
		int index = this.typeCombo.getSelectionIndex();
		// For example, index 0 gives null and index 3 gives MaskingType.values()[2].
		return index > 0 ? MaskingType.values()[index - 1] : null;
	}

	/**
	 * Puts the rule into the editor: a text for each parameter.
	 */
	void showRule(final MaskingType type, final DMConfigurationInfo info, final boolean shuffle) {
		// This is the inverse of getEditedType: null selects 0, and ordinal 2 selects 3.
		this.typeCombo.select(type == null ? 0 : type.ordinal() + 1);
		this.shuffleButton.setSelection(shuffle);
		for (Control control : this.parameters.getChildren())
			control.dispose();
		// The texts of the previous rule are dropped, so applyEditor reads only the parameters now
		// shown.
		this.parameterTexts.clear();
		// A null rule leaves the map empty, so applyEditor never calls parse on its null info.
		if (info != null)
			for (String key : info.values.keySet()) {
				new Label(this.parameters, SWT.NONE).setText(key + ":");
				Text text = new Text(this.parameters, SWT.BORDER);
				text.setText(info.format(key));
				text.setLayoutData(GridDataBuilder.create().hint(150, SWT.DEFAULT).build());
				this.parameterTexts.put(key, text);
			}
		// Lays out the group's parent as well, so a changed number of parameter rows resizes the
		// panel.
		this.parameters.getParent().getParent().layout(true, true);
	}

	/**
	 * Shows the units' changes and follows the selections with the buttons.
	 */
	void refresh() {
		this.controller.treeViewer.refresh();
		this.fieldsViewer.refresh();
		// A synthetic event makes the enablement listener recompute the buttons from the current
		// selection without a real selection change.
		this.enablement.selectionChanged(new SelectionChangedEvent(this.controller.treeViewer, this.controller.treeViewer.getSelection()));
		this.undoButton.setEnabled(this.history.canUndo());
		this.redoButton.setEnabled(this.history.canRedo());
	}

	private static void addColumn(final CheckboxTableViewer viewer, final String title, final int width, final CellLabelProvider provider) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		// Each provider passed in must also implement IStyledLabelProvider, or this cast throws.
		column.setLabelProvider(new DelegatingStyledCellLabelProvider((DelegatingStyledCellLabelProvider.IStyledLabelProvider)provider));
	}

	private static Composite row(final Composite parent, final int columns) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(GridLayoutBuilder.fillDefaults().columns(columns).build());
		row.setLayoutData(GridDataBuilder.createBar().span(2, 1).build());
		return row;
	}

	private static Button addButton(final Composite parent, final String text, final SelectionListener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(listener);
		return button;
	}

	// ==============================================================================
	// The file of the units
	// ==============================================================================

	private static XStream createXStream() {
		XStream xstream = new XStream();
		// Lists the types of this package as allowed when XStream reads the file.
		xstream.allowTypesByWildcard(new String[] {DataMaskingTab.class.getPackageName() + ".*"});
		MaskingConfigHolder.registerConverters(xstream);
		return xstream;
	}

	/**
	 * The units of the file; none without a file or when it cannot be read.
	 */
	private List<MaskingUnit> load() {
		// An empty result makes the constructor fall back to the given units.
		if (this.file == null || !this.file.exists())
			return List.of();
		try (Reader reader = new FileReader(this.file)) {
			return (List<MaskingUnit>)DataMaskingTab.xstream.fromXML(reader);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Cannot read the masking units of " + this.file);
			return List.of();
		}
	}

	private void save() {
		if (this.file == null)
			return;
		this.file.getParentFile().mkdirs();
		// FileWriter truncates the file, so each save replaces the whole list.
		try (Writer writer = new FileWriter(this.file)) {
			DataMaskingTab.xstream.toXML(this.units, writer);
		} catch (IOException e) {
			// A failed write is only logged; the units stay changed in memory.
			Logger.error(e, "Cannot write the masking units to " + this.file);
		}
	}

	final DataMaskingServices services;
	final List<MaskingUnit> units;
	final MaskingSettings settings;
	private final MaskingCallback callback;
	private final File file;
	private final boolean preselected;
	private final boolean expanded;
	/**
	 * This history is shared by the buttons, the controller's edits and the run commands.
	 */
	final CommandHistory history = new CommandHistory();
	final DataMaskingTabActions controller = new DataMaskingTabActions(this);
	/** The controller, which also knows which of the buttons the selection enables. */
	final DataMaskingTabActions toolbar = this.controller;
	private final ToolbarEnablementListener enablement = new ToolbarEnablementListener(this);
	/** Fields outside the focused unit are faded. */
	final ForegroundResolver foregroundResolver = (element, foreground, unit) ->
		unit == null || ((MaskingUnit)unit).getNode().fields.contains(((SchemaField)element).getPath()) ? foreground
			: ColorPalette.fade(this.fieldsViewer.getTree().getForeground(), 100);
	TreeViewer fieldsViewer;
	Button moveUpButton;
	Button moveDownButton;
	Button addChildButton;
	Button addSiblingButton;
	Button editButton;
	Button removeButton;
	private Button undoButton;
	private Button redoButton;
	private Combo typeCombo;
	Button shuffleButton;
	private Composite parameters;
	/**
	 * The map is keyed by parameter name, and LinkedHashMap keeps the texts in the order the rule
	 * lists its parameters.
	 */
	final Map<String, Text> parameterTexts = new LinkedHashMap<>();
	/**
	 * As a static field it is created when the class loads, before any constructor calls load.
	 */
	private static final XStream xstream = DataMaskingTab.createXStream();
}
