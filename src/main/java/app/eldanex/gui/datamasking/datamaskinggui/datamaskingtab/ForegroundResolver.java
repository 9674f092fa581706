/*
 * Maps an element, its default foreground and a state object to the foreground to use.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

interface ForegroundResolver {
	Object apply(Object obj, Object foreground, Object state);
}
