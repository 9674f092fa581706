package t3.utils.bson;

import app.utils.document.ContainerNode;
import app.utils.document.DocumentNode;

/*
 * Holds a field, its container and the offsets collected for it.
 */
class PendingField {
	/**
	 * Offsets start at 0 and done starts false. Once markDone runs, nothing here clears it.
	 */
	DocumentNode field;
	ContainerNode context;
	int startOffset = 0;
	int endOffset = 0;
	boolean done;

	PendingField(DocumentNode field, ContainerNode context) {
		this.field = field;
		this.context = context;
		done = false;
	}

	public void markDone() {
		this.done = true;
	}
}
