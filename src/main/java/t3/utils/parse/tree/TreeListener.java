package t3.utils.parse.tree;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Callbacks on entering and leaving the labelled rules of the tree.
 */
public interface TreeListener extends ParseTreeListener {
	void enterAssignment(AssignmentContext ctx);
	void exitAssignment(AssignmentContext ctx);
	void enterCommaList(CommaListContext ctx);
	void exitCommaList(CommaListContext ctx);
	void enterParenthesized(ParenthesizedContext ctx);
	void exitParenthesized(ParenthesizedContext ctx);
	void enterSubscript(SubscriptContext ctx);
	void exitSubscript(SubscriptContext ctx);
}
