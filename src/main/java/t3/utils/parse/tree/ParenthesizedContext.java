/*
 * Labelled-alternative node under PrimaryContext holding ExprContext children and tokens of type
 * 5, 6 and 16; each token getter returns null when its token is absent. The constructor takes over
 * the fields of an existing PrimaryContext through copyFrom. The hooks call the TreeListener and
 * TreeVisitor parenthesized callbacks only for objects of those types, and other visitors fall
 * back to visitChildren.
 */
package t3.utils.parse.tree;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ParenthesizedContext extends PrimaryContext {
	public TerminalNode getOpenParen() { return getToken(5, 0); }

	public List getExprs() { return getRuleContexts(ExprContext.class); }

	public ExprContext getExpr(int i) {
		return (ExprContext) getRuleContext(ExprContext.class, i);
	}

	public TerminalNode getCloseParen() { return getToken(6, 0); }

	public TerminalNode getOperator() { return getToken(16, 0); }

	public ParenthesizedContext(PrimaryContext _ctx) { copyFrom(_ctx); }

	@Override
	public void enterRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).enterParenthesized(this);
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).exitParenthesized(this);
	}

	@Override
	public Object accept(ParseTreeVisitor visitor) {
		if ( visitor instanceof TreeVisitor )
			return ((TreeVisitor)visitor).visitParenthesized(
				this);
		else
			return visitor.visitChildren(this);
	}
}
