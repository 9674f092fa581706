/*
 * Labelled-alternative node under ExprContext whose children include further ExprContext nodes and
 * tokens of type 15 and 16; each token getter returns null when its token is absent. getExprs
 * lists the nested expressions in tree order. The constructor adopts an existing ExprContext via
 * copyFrom, and the hooks reach the TreeListener and TreeVisitor subscript callbacks only for
 * those types, otherwise visitChildren.
 */
package t3.utils.parse.tree;

import java.util.List;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class SubscriptContext extends ExprContext {
	public List getExprs() { return getRuleContexts(ExprContext.class); }

	public ExprContext getExpr(int i) {
		return (ExprContext) getRuleContext(ExprContext.class, i);
	}

	public TerminalNode getOpenBracket() { return getToken(15, 0); }

	public TerminalNode getOperator() { return getToken(16, 0); }

	public SubscriptContext(ExprContext _ctx) { copyFrom(_ctx); }

	@Override
	public void enterRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).enterSubscript(this);
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).exitSubscript(this);
	}

	@Override
	public Object accept(ParseTreeVisitor visitor) {
		if ( visitor instanceof TreeVisitor )
			return ((TreeVisitor)visitor).visitSubscript(this);
		else
			return visitor.visitChildren(this);
	}
}
