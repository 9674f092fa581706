package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/**
 * A command of the data masking tab; the history keeps the undoable ones for undo and redo.
 */
public interface UndoableCommand {
	void execute();

	boolean isUndoable();

	void undo();

	void redo();
}
