/*
 * ANTLR parse-tree node for rule index 25. getAssign returns the first token of type 81, and
 * getType and getValue return the first TypeContext and ValueContext children, each null when
 * absent. enterRule, exitRule and accept call the TreeListener or TreeVisitor assignment callbacks
 * only for objects of those types; other listeners are ignored and other visitors just visit the
 * children.
 */
package t3.utils.parse.tree;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class AssignmentContext extends ParserRuleContext {
	public TerminalNode getAssign() { return getToken(81, 0); }

	public TypeContext getType() {
		return (TypeContext) getRuleContext(TypeContext.class, 0);
	}

	public ValueContext getValue() {
		return (ValueContext) getRuleContext(ValueContext.class, 0);
	}

	public AssignmentContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}

	@Override
	public int getRuleIndex() { return 25; }

	@Override
	public void enterRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).enterAssignment(this);
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		if ( listener instanceof TreeListener )
			((TreeListener)listener).exitAssignment(this);
	}

	@Override
	public Object accept(ParseTreeVisitor visitor) {
		if ( visitor instanceof TreeVisitor )
			return ((TreeVisitor)visitor).visitAssignment(this);
		else
			return visitor.visitChildren(this);
	}
}
