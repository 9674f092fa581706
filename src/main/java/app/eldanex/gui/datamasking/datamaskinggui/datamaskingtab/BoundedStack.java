package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An undo history of at most bound entries. The entries below the cursor are done, the others
 * undone; a push drops the undone ones and, past the bound, the oldest.
 */
class BoundedStack {
	private final int bound;
	private final List<Object> entries = new ArrayList<>();
	private int cursor;

	BoundedStack(final int bound) {
		this.bound = bound;
	}

	void push(final Object entry) {
		this.entries.subList(this.cursor, this.entries.size()).clear();
		this.entries.add(entry);
		if (this.entries.size() > this.bound)
			this.entries.remove(0);
		this.cursor = this.entries.size();
	}

	/**
	 * The entry to undo, now counted as undone.
	 */
	Optional<Object> peekUndo() {
		return hasUndo() ? Optional.of(this.entries.get(--this.cursor)) : Optional.empty();
	}

	/**
	 * The entry to redo, now counted as done.
	 */
	Optional<Object> peekRedo() {
		return hasRedo() ? Optional.of(this.entries.get(this.cursor++)) : Optional.empty();
	}

	boolean hasUndo() {
		return this.cursor > 0;
	}

	boolean hasRedo() {
		return this.cursor < this.entries.size();
	}
}
