package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.CommandIds;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.UndoableCommand;
import t3.utils.sqlexport.schema.SchemaField;

/**
 * The units table of the data masking tab and the changes to the units, each run as a command of
 * the tab's history.
 */
class DataMaskingTabActions {
	DataMaskingTabActions(final DataMaskingTab tab) {
		this.tab = tab;
	}

	List<MaskingUnit> getSelectedUnits() {
		return this.treeViewer.getStructuredSelection().toList();
	}

	MaskingUnit getFocusedUnit() {
		return this.treeViewer == null ? null : (MaskingUnit)this.treeViewer.getStructuredSelection().getFirstElement();
	}

	/**
	 * A unit after the focused one, enabled: over the fields selected in the tree with the first
	 * one's rule, else a copy of the focused unit.
	 */
	void addUnits() {
		MaskingUnit focused = getFocusedUnit();
		List<SchemaField> fields = this.tab.getSelectedFields();
		MaskingUnit unit = fields.isEmpty() ? focused.copy()
			: new MaskingUnit(MaskingType.defaultFor(fields.get(0).getType().getFieldType()), fields.stream().map(SchemaField::getPath).toList());
		unit.setEnabled(true);
		edit(() -> this.tab.units.add(this.tab.units.indexOf(focused) + 1, unit));
		this.treeViewer.setSelection(new StructuredSelection(unit));
		onEditSelection();
	}

	/**
	 * Adds the fields selected in the tree to the focused unit.
	 */
	void addFields() {
		List<String> fields = getFocusedUnit().getNode().fields;
		List<String> added = this.tab.getSelectedFields().stream().map(SchemaField::getPath).filter(path -> !fields.contains(path)).toList();
		edit(() -> fields.addAll(added));
	}

	void editUnits() {
		this.tab.history.execute(CommandIds.APPLY);
	}

	void removeUnits() {
		List<MaskingUnit> selected = getSelectedUnits();
		edit(() -> this.tab.units.removeAll(selected));
	}

	/**
	 * Masks the samples with the selected units, enabled or not.
	 */
	void runUnits() {
		List<MaskingUnit> units = new ArrayList<>();
		for (MaskingUnit unit : getSelectedUnits()) {
			units.add(unit.copy());
			units.get(units.size() - 1).setEnabled(true);
		}
		this.tab.run(units);
	}

	void onEditSelection() {
		MaskingUnit unit = getFocusedUnit();
		if (unit != null)
			this.tab.showRule(unit.type, unit.getInfo(), unit.shuffle);
	}

	void move(final int by) {
		int index = this.tab.units.indexOf(getFocusedUnit());
		edit(() -> Collections.swap(this.tab.units, index, index + by));
	}

	void setEnabled(final MaskingUnit unit, final boolean enabled) {
		edit(() -> unit.setEnabled(enabled));
	}

	/**
	 * Sets the rule editor's type, parameters and shuffle on the selected units; refuses (and
	 * says so) parameters that are not of their type.
	 */
	void applyEditor() {
		MaskingType type = this.tab.getEditedType();
		DMConfigurationInfo info = type == null ? null : new MaskingConfigHolder().getConfigInfo(type);
		Map<String, Object> values = new HashMap<>();
		try {
			this.tab.parameterTexts.forEach((key, text) -> values.put(key, info.parse(key, text.getText())));
		} catch (RuntimeException e) {
			MessageDialog.openError(this.treeViewer.getTable().getShell(), "Data Masking", "Invalid parameter: " + e.getMessage());
			throw e;
		}
		for (MaskingUnit unit : getSelectedUnits()) {
			unit.type = type;
			if (type != null)
				unit.getInfo().fromMap(values);
			unit.shuffle = this.tab.shuffleButton.getSelection();
		}
	}

	boolean isEnabled(final TabAction action) {
		MaskingUnit focused = getFocusedUnit();
		int index = this.tab.units.indexOf(focused);
		return switch (action) {
			case MOVE_UP -> index > 0;
			case MOVE_DOWN -> index >= 0 && index < this.tab.units.size() - 1;
			case ADD_CHILD -> focused != null && this.tab.getSelectedFields().stream().anyMatch(field -> !focused.getNode().fields.contains(field.getPath()));
			case ADD_SIBLING, EDIT_MASKING, REMOVE_MASKING -> focused != null;
		};
	}

	/**
	 * Puts the default parameters of the edited type into the rule editor.
	 */
	void reset() {
		MaskingType type = this.tab.getEditedType();
		this.tab.showRule(type, type == null ? null : new MaskingConfigHolder().getConfigInfo(type), this.tab.shuffleButton.getSelection());
	}

	/**
	 * Runs the change as an undoable command.
	 */
	void edit(final Runnable change) {
		this.tab.history.register(new Edit(change, true), CommandIds.EDIT);
		this.tab.history.execute(CommandIds.EDIT);
	}

	/**
	 * A change of the units; undo and redo put back copies of the units as they were before and
	 * after it.
	 */
	class Edit implements UndoableCommand {
		private final Runnable change;
		private final boolean undoable;
		private List<MaskingUnit> before;
		private List<MaskingUnit> after;

		Edit(final Runnable change, final boolean undoable) {
			this.change = change;
			this.undoable = undoable;
		}

		@Override
		public void execute() {
			this.before = copy(DataMaskingTabActions.this.tab.units);
			this.change.run();
			this.after = copy(DataMaskingTabActions.this.tab.units);
		}

		@Override
		public boolean isUndoable() {
			return this.undoable;
		}

		@Override
		public void undo() {
			restore(this.before);
		}

		@Override
		public void redo() {
			restore(this.after);
		}

		private void restore(final List<MaskingUnit> units) {
			DataMaskingTabActions.this.tab.units.clear();
			DataMaskingTabActions.this.tab.units.addAll(copy(units));
		}

		private List<MaskingUnit> copy(final List<MaskingUnit> units) {
			return units.stream().map(MaskingUnit::copy).toList();
		}
	}

	private final DataMaskingTab tab;
	CheckboxTableViewer treeViewer;
}
