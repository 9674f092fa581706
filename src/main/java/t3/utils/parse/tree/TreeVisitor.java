package t3.utils.parse.tree;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Visits the labelled rules of the tree; T is what each visit returns.
 */
public interface TreeVisitor<T> extends ParseTreeVisitor<T> {
	T visitAssignment(AssignmentContext ctx);
	T visitCommaList(CommaListContext ctx);
	T visitParenthesized(ParenthesizedContext ctx);
	T visitSubscript(SubscriptContext ctx);
}
