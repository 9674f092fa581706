/*
 * Static helper that fills an SWT toolbar from a spec's items through ToolbarBuilder, and holds
 * the string ids of the operations toolbar buttons.
 */
package t3.utils.operations.toolbar;

import org.eclipse.swt.widgets.ToolBar;

import t3.utils.widgets.ToolbarBuilder;

public final class OperationsToolbar {

	public static final String CANCEL_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_CANCEL"; //$NON-NLS-1$
	public static final String SHOW_STATUS_LOG_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_SHOW_STATUS_LOG"; //$NON-NLS-1$
	public static final String OPEN_IN_FILE_EXPLORER_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_OPEN_IN_FILE_EXPLORER"; //$NON-NLS-1$
	public static final String REMOVE_ONE_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_REMOVE_ONE"; //$NON-NLS-1$
	public static final String REMOVE_ALL_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_REMOVE_ALL"; //$NON-NLS-1$
	public static final String POP_OUT_BUTTON = "OPERATIONS_TOOLBAR_BUTTON_POP_OUT"; //$NON-NLS-1$

	/**
	 * The private constructor keeps the class from being instantiated from outside, since all its
	 * members are static.
	 */
	private OperationsToolbar() {
	}

	/**
	 * Each call builds with a fresh ToolbarBuilder that holds only the spec's items.
	 */
	public static void build(ToolBar toolbar, ToolbarSpec spec) {
		ToolbarBuilder builder = new ToolbarBuilder();
		builder.setItems(spec.getItems());
		builder.build(toolbar);
	}

}
