/*
 * Declares one interface constant, LIMIT, which is implicitly public, static and final and equals
 * 100.
 */
package t3.eldanex.gui.index.model;

public interface IndexLimits {
	public static final int LIMIT = 100;
}
