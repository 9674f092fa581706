package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * The tab's buttons that follow the selection.
 */
enum TabAction {
	MOVE_DOWN, MOVE_UP, ADD_CHILD, ADD_SIBLING, EDIT_MASKING, REMOVE_MASKING
}
