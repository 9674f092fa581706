/*
 * Builds the operations panel's toolbar from a list of action entries, then wires the cancel and
 * pop-out items, which have no action in that list, to listeners of their own. Items are looked up
 * by the id stored as their data. The table's selection drives a state updater for four items,
 * double-clicks go to a listener, and the table gets a context menu whose items populateMenu
 * copies from the toolbar. Every action works on the panel's selected operation.
 */
package t3.utils.operations.toolbar;

import static t3.utils.operations.toolbar.OperationsToolbar.*;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.OperationsPanel;
import app.utils.docsview.CancelHandle;
import t3.utils.operations.OperationItem;

/**
 * The operations panel's toolbar, table menu and double-click, acting on the selected operation.
 */
public class ToolbarHandler {

	final OperationsPanel panel;
	final ToolBar toolBar;

	public ToolbarHandler(OperationsPanel panel, ToolBar toolBar, Table table) {
		this.panel = panel;
		this.toolBar = toolBar;
		// The log action opens a window only when the selected operation has a non-empty log; the
		// folder action does nothing when the operation has no output folder, because map then
		// yields an empty Optional.
		OperationsToolbar.build(toolBar, new ToolbarSpec(List.of(
				new ActionEntry(CANCEL_BUTTON, null, false),
				new ActionEntry(SHOW_STATUS_LOG_BUTTON,
						() -> panel.getSelectedOperation().filter(this::canOpen).ifPresent(this::open), false),
				new ActionEntry(OPEN_IN_FILE_EXPLORER_BUTTON, () -> panel.getSelectedOperation()
						.map(OperationItem::getOutputFolder).ifPresent(f -> Program.launch(f.toString())), true),
				new ActionEntry(REMOVE_ONE_BUTTON, () -> {
					// The selection is read once, before removeIf runs, and operations are matched
					// to it by identity rather than equality.
					OperationItem selected = getSelected();
					OperationsPanel.removeIf(o -> o == selected);
				}, false),
				new ActionEntry(REMOVE_ALL_BUTTON, () -> OperationsPanel.removeIf(OperationItem::isFinished), true),
				new ActionEntry(POP_OUT_BUTTON, null, true))));
		// The cancel and pop-out entries carry a null action, so their behaviour is attached here,
		// after build has created the items that item looks up by id.
		item(CANCEL_BUTTON).addSelectionListener(new CancelSelectionListener(this, panel));
		item(POP_OUT_BUTTON).addSelectionListener(new PopOutSelectionListener(this));
		table.addSelectionListener(new ToolItemStateUpdater(this, item(CANCEL_BUTTON), item(SHOW_STATUS_LOG_BUTTON),
				item(REMOVE_ONE_BUTTON), item(POP_OUT_BUTTON), panel));
		table.addMouseListener(new DoubleClickListener(this));
		Menu menu = new Menu(table);
		menu.addMenuListener(new MenuShownListener(this, menu));
		table.setMenu(menu);
	}

	/**
	 * Linear search of the toolbar's items by their data; returns null when no item carries the
	 * id.
	 */
	private ToolItem item(String id) {
		for (ToolItem item : toolBar.getItems()) {
			if (id.equals(item.getData())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Cancels the operation through its cancel token.
	 */
	public void cancel(OperationItem operation) {
		// setState drops the token once the operation is finished, so cancelling a finished
		// operation does nothing.
		CancelHandle token = operation.getCancelToken();
		if (token != null) {
			token.cancel();
		}
	}

	OperationItem getSelected() {
		return panel.getSelectedOperation().orElse(null);
	}

	boolean canOpen(OperationItem operation) {
		return !operation.getLog().isEmpty();
	}

	/**
	 * Shows the operation's status log in a window.
	 */
	void open(OperationItem operation) {
		// The window is a child of the panel's shell and gets the log text once, so lines logged
		// after it opens do not appear.
		Shell shell = new Shell(panel.getShell(), SWT.SHELL_TRIM);
		shell.setText(operation.getName());
		shell.setLayout(new FillLayout());
		new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL).setText(operation.getLog());
		shell.setSize(600, 400);
		shell.open();
	}

	/**
	 * Pops the operations out into a window of their own.
	 */
	void popOut() {
		// The window is created on the display rather than under the panel's shell, and holds a
		// new OperationsPanel of its own.
		Shell shell = new Shell(panel.getDisplay(), SWT.SHELL_TRIM);
		shell.setText("Operations");
		shell.setLayout(new FillLayout());
		new OperationsPanel(shell);
		shell.setSize(600, 300);
		shell.open();
	}

	/**
	 * The table's menu: the toolbar's items with their enabled state.
	 */
	void populateMenu(Menu menu) {
		// Old items are disposed first so that repeated calls do not stack duplicate entries.
		for (MenuItem old : menu.getItems()) {
			old.dispose();
		}
		for (ToolItem tool : toolBar.getItems()) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(tool.getText());
			item.setEnabled(tool.getEnabled());
			// Choosing the menu item fires a Selection event on the tool item, so the same
			// listeners run as for a click; the enabled state is copied only when the menu is
			// filled.
			item.addListener(SWT.Selection, e -> tool.notifyListeners(SWT.Selection, new Event()));
		}
	}

}
