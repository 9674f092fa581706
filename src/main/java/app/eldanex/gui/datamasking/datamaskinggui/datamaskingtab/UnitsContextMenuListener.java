/*
 * Rebuilds the units context menu each time it opens, so its entries reflect the selection and
 * focus at that moment. Each entry either calls the tab's actions object or switches unit
 * enablement.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.MenuUtils;
import app.eldanex.gui.PopupMenuBuilder;
import t3.utils.IdValidator;

class UnitsContextMenuListener extends MenuAdapter {
	UnitsContextMenuListener(final DataMaskingTab tab,
							 final Menu menu) {
		this.tab = tab;
		this.menu = menu;
	}

	@Override
	public void menuShown(final MenuEvent event) {
		// Old items are removed first so that entries from the last opening don't pile up.
		MenuUtils.clear(this.menu);

		// Initialize menu data.
		DataMaskingTabActions controller = this.tab.controller;
		// The selection is read once here, and every action lambda uses this list rather than the
		// selection current when the entry is clicked.
		List<MaskingUnit> selected = controller.getSelectedUnits();
		int selectionCount = selected.size();

		// Add each unit action.
		PopupMenuBuilder popupMenu = new PopupMenuBuilder();

		boolean fullyEnabled = controller.getFocusedUnit() != null;
		// The add entry is always listed, but it is only enabled while a unit has focus.
		popupMenu.add("&Add data masking units", fullyEnabled, () -> controller.addUnits());

		popupMenu.addSeparator();

		// Edit + remove?
		if (!selected.isEmpty()) {
			String editLbl = "Edit selected " + IdValidator.pluralize("unit", selectionCount);
			popupMenu.add(editLbl, () -> controller.editUnits());
			String removeLbl = "&Remove data masking " + IdValidator.pluralize("unit", selectionCount);
			popupMenu.add(removeLbl, () -> controller.removeUnits());
		}

		popupMenu.addSeparator();

		// Enable + disable.
		if (!selected.stream().allMatch(unit -> unit.isEnabled()))	// Selected units not enabled?
			popupMenu.add("&Enable " + IdValidator.pluralize("unit", selectionCount),
						  () -> selected.forEach(unit -> unit.setEnabled(true)));
		// With nothing selected neither enable nor disable appears, since allMatch is true and
		// anyMatch false on an empty stream; with 3 selected and 1 enabled, both appear.
		if (selected.stream().anyMatch(unit -> unit.isEnabled()))	// A selected unit enabled?
			popupMenu.add("&Disable " + IdValidator.pluralize("unit", selectionCount),
			 			  () -> selected.forEach(unit -> unit.setEnabled(false)));

		popupMenu.addSeparator();

		// Run selected.
		if (selectionCount > 0) {
			String runLbl = "Run selected " + IdValidator.pluralize("unit", selectionCount);
			popupMenu.add(runLbl, () -> controller.runUnits());
		}

		// Show menu.
		MenuUtils.show(this.menu, popupMenu);
	}

	final DataMaskingTab tab;
	final Menu menu;
}
