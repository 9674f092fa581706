package t3.utils.parse.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A rule with labelled alternatives: each alternative's context replaces this one and copies
 * its state through copyFrom.
 */
public class ExprContext extends ParserRuleContext {
	public ExprContext() {
	}

	public ExprContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}
}
