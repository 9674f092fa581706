/*
 * Immutable action entry holding a name, the Runnable to run and whether the entry is enabled.
 */
package t3.utils.operations.toolbar;

public final class ActionEntry {

	public final String name;
	public final Runnable action;
	public final boolean enabled;

	public ActionEntry(String name, Runnable action, boolean enabled) {
		this.name = name;
		this.action = action;
		this.enabled = enabled;
	}

}
