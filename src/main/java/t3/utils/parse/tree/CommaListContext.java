/*
 * ANTLR parse-tree node for rule index 16 holding a NameContext, any number of ElementContext
 * children and tokens of type 13. The list getters return all matching children in tree order, and
 * the indexed getters return the i-th of them, or null when i is past the end. The listener and
 * visitor hooks reach the TreeListener and TreeVisitor comma-list callbacks only for those types;
 * any other visitor gets visitChildren.
 */
package t3.utils.parse.tree;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class CommaListContext extends ParserRuleContext {
	public NameContext getName() {
		return (NameContext) getRuleContext(NameContext.class, 0);
	}

	public List getElements() {
		return getRuleContexts(ElementContext.class);
	}

	public ElementContext getElement(int i) {
		return (ElementContext) getRuleContext(ElementContext.class, i);
	}

	public List getCommas() { return getTokens(13); }

	public TerminalNode getComma(int i) { return getToken(13, i); }

	public CommaListContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}

	@Override
	public int getRuleIndex() { return 16; }

	@Override
	public void enterRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).enterCommaList(this);
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).exitCommaList(this);
	}

	@Override
	public Object accept(ParseTreeVisitor visitor) {
		if ( visitor instanceof TreeVisitor )
			return ((TreeVisitor)visitor).visitCommaList(this);
		else
			return visitor.visitChildren(this);
	}
}
