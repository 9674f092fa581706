package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.UndoableCommand;
import t3.text.TextUtils;

/**
 * Keeps the data masking commands registered by their identifiers and the undo/redo history of the executed ones.
 */
public class CommandHistory {
	/**
	 * History stack created with a bound of 10.
	 */
	private final BoundedStack history = new BoundedStack(10);
	private final Map<UUID,UndoableCommand> commandsById = new HashMap<UUID,UndoableCommand>();

	/**
	 * Registers the given command by the given uuid.
	 *
	 * @param cmd   The command to be registered, can't be null
	 * @param cmdID The command's identifier, can't be null
	 */
	public synchronized void register(final UndoableCommand cmd, final UUID cmdID) {
		Objects.requireNonNull(cmd, "Command to be registered cannot be null");
		Objects.requireNonNull(cmdID, "Command's identifier cannot be null");
		// Registering an id again replaces the earlier command.
		this.commandsById.put(cmdID, cmd);
	}
	/**
	 * Removes the command registered under the provided id.
	 *
	 * @param cmdID unique identifier of the command
	 */
	public void unregister(final UUID cmdID) {
		UndoableCommand cmd = this.commandsById.remove(cmdID);
		checkRegistered(cmdID, cmd);
	}

	public synchronized boolean isRegistered(final UUID cmdID) {
		Objects.requireNonNull(cmdID);
		return this.commandsById.containsKey(cmdID);
	}

	/**
	 * Runs the registered command mapped by the given cmdID and keeps it in the history if it is undoable.
	 *
	 * @param cmdID The Command's identifier
	 */
	public void execute(final UUID cmdID) {
		UndoableCommand cmd = this.commandsById.get(cmdID);
		checkRegistered(cmdID, cmd);
		try {
			cmd.execute();
			if (cmd.isUndoable())
				this.history.push(cmd);
		} catch (final Exception e) {
			Logger.error(e, "Failed to execute command " + TextUtils.describe(cmd));
			return;
		}
		notifyListeners();
	}

	/**
	 * Does nothing when there is no undo entry, and notifies only after a command was undone.
	 */
	public synchronized void undo() {
		// Undo last command.
		var result = this.history.peekUndo();
		if (result.isEmpty())
			return;
		UndoableCommand command = (UndoableCommand)result.get();
		command.undo();

		// Notify listeners.
		notifyListeners();
	}

	/**
	 * Does nothing when there is no redo entry, and notifies only after a command was redone.
	 */
	public synchronized void redo() {
		// Redo last command.
		var result = this.history.peekRedo();
		if (result.isEmpty())
			return;
		UndoableCommand command = (UndoableCommand)result.get();
		command.redo();

		// Notify listeners.
		notifyListeners();
	}

	public synchronized boolean canUndo() {
		return this.history.hasUndo();
	}

	public synchronized boolean canRedo() {
		return this.history.hasRedo();
	}

	// ==============================================================================
	// Command history changed event listeners.
	// ==============================================================================

	public synchronized void addListener(final Consumer<CommandHistory> listener) {
		this.listeners.add(listener);
	}
	/**
	 * Undo and redo call this while holding the lock, so those listeners run under this object's
	 * monitor.
	 */
	private void notifyListeners() {
		for (var listener : this.listeners)
			listener.accept(this);
	}
	private final List<Consumer<CommandHistory>> listeners = new ArrayList<Consumer<CommandHistory>>();

	// ==============================================================================
	// Private helper methods
	// ==============================================================================

	private void checkRegistered(final UUID cmdID, final UndoableCommand command) {
		// A null command means the id has no registration.
		if (command == null)
			throw new IllegalArgumentException(String.format("The command with 'cmdID': %s is not registered to this DMController", cmdID));
	}
}
